package mo.gov.dscc.util;

/**
 * Class to support arbitrary processing of objects, typically of the form of
 * user instantiation of a class which in-its overrides for the process method,
 * but other methods may be overridden as desired
 */
public abstract class ObjectProcessor<T>
{
  public void begin()
  {
    // Do nothing since default is to do nothing at start
  }

  public void end()
  {
    // Do nothing since default is to do nothing at end
  }

  /**
   * Called for each object with its index; what the result means is up to whoever drives the
   * processor.
   */
  public abstract boolean process(int index, T obj);
}
