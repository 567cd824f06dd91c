/*
 * Declares eight public integer constants, one for each named length or area unit, with no
 * behavior attached to them.
 */
package mo.gov.dscc;

public class Constants {
    public static final int FEET = 9002;
    public static final int KILOMETERS = 9036;
    public static final int METERS = 9001;
    public static final int MILES = 9093;
    public static final int SQUARE_FEET = 109405;
    public static final int SQUARE_KILOMETERS = 109414;
    public static final int SQUARE_METERS = 109404;
    public static final int SQUARE_MILES = 109439;
}
