/*
 * Pairs a column-name array with a conversion from a Cursor row to a T.
 */
package mo.gov.dscc.util;

import android.database.Cursor;

public interface SelectHelper<T>
{
  public T get(Cursor cur);

  public String[] getColumns();
}
