/*
 * Maps each string key to a list of weakly held values, so registering a value under a key does
 * not keep it alive. add creates the list on first use and, in unique mode, skips a value already
 * present by identity; remove deletes identity matches. Both scans drop entries whose referent was
 * collected as they pass them, but lists left empty stay in the map. Null keys and values are
 * ignored by both.
 */
package mo.gov.dscc.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Data structure like:
 *
 * key:[list...]
 */
public class WeakMapList<T> extends HashMap<String, List<WeakReference<T>>> {
  private static final long serialVersionUID = -4999660493126507992L;

  /**
   * When true, add keeps at most one reference per instance and remove stops after the first
   * match; when false, duplicates are allowed and remove deletes every one.
   */
  boolean isListElementUnique;

  public WeakMapList(boolean isListElementUnique) {
    this.isListElementUnique = isListElementUnique;
  }

  public void add(String key, T value) {
    if (key != null && value != null) {
      List<WeakReference<T>> list = this.get(key);

      if (list == null) {
        list = new ArrayList<WeakReference<T>>();
        this.put(key, list);
      }

      // Comparison uses ==, so an equal but distinct object is still added.
      if (this.isListElementUnique) {
        boolean has = false;
        Iterator<WeakReference<T>> itr = list.iterator();
        while (itr.hasNext()) {
          WeakReference<T> ref = itr.next();
          if (ref == null) {
            itr.remove();
            continue;
          }
          T obj = ref.get();
          if (obj == null) {
            itr.remove();
            continue;
          }
          if (obj == value) {
            has = true;
            break;
          }
        }
        if (has) {
          return;
        }
      }

      list.add(new WeakReference<T>(value));
    }
  }

  public boolean isListElementUnique() {
    return isListElementUnique;
  }

  public boolean remove(String key, T value) {
    boolean result = false;

    if (key != null && value != null) {
      List<WeakReference<T>> list = this.get(key);
      if (list != null) {
        Iterator<WeakReference<T>> itr = list.iterator();
        while (itr.hasNext()) {
          WeakReference<T> ref = itr.next();
          if (ref == null) {
            itr.remove();
            continue;
          }
          T obj = ref.get();
          if (obj == null) {
            itr.remove();
            continue;
          }
          if (obj == value) {
            result = true;
            itr.remove();

            // In unique mode at most one entry can match, so stopping early is enough; cleared
            // references after it are left for a later scan.
            if (this.isListElementUnique) {
              break;
            }
          }
        }
      }
    }

    return result;
  }

  public void setListElementUnique(boolean isListElementUnique) {
    this.isListElementUnique = isListElementUnique;
  }
}
