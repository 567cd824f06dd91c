/*
 * Holds one value either strongly or weakly; each setter clears the other mode, and get prefers
 * the strong value, returning null once a weak referent is collected.
 */
package mo.gov.dscc.util;

import java.lang.ref.WeakReference;

public class Ref<T>
{
  T strongRef;
  WeakReference<T> weakRef;

  public T get()
  {
    return (strongRef != null) ? strongRef : (weakRef != null ? weakRef.get() : null);
  }

  public boolean isNull()
  {
    return strongRef == null && (weakRef == null || weakRef.get() == null);
  }

  public void setNull()
  {
    strongRef = null;
    weakRef = null;
  }

  public void setStrong(T t)
  {
    strongRef = t;
    weakRef = null;
  }

  public void setWeak(T t)
  {
    strongRef = null;
    weakRef = t != null ? new WeakReference<T>(t) : null;
  }
}
