package mo.gov.dscc;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
