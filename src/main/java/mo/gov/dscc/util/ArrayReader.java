/*
 * Reads elements by index from either a React Native bridge array or a plain Java List, whichever
 * the constructor was given, with one accessor per value type. Each accessor tries the bridge
 * array first, then the list; an out-of-range index or a reader wrapping neither gives a default
 * (null, false or 0) instead of throwing. Nested arrays and maps come back wrapped in new
 * ArrayReader or MapReader instances, so callers can walk mixed structures the same way.
 */
package mo.gov.dscc.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;
import java.util.Map;

public class ArrayReader {
  /**
   * Each constructor sets one of these two fields; the other stays null.
   */
  private com.facebook.react.bridge.ReadableArray array;
  private List list;

  public ArrayReader(ReadableArray array) {
    this.array = array;
  }

  public ArrayReader(List list) {
    this.list = list;
  }

  /**
   * Gives the same result as size().
   */
  public int count() {
    if (array != null) {
      return array.size();
    } else if (list != null) {
      return list.size();
    }
    return 0;
  }

  public ArrayReader getArray(int index) {

    if (array != null) {
      if (index < 0 || index >= array.size())
        return null;

      ReadableArray arra = array.getArray(index);

      return new ArrayReader(arra);
    } else if (list != null) {
      if (index < 0 || index >= list.size())
        return null;

      Object val = list.get(index);

      // A list element that is not itself a List gives null rather than throwing.
      if (val instanceof List) {
        return new ArrayReader((List) val);
      }
    }

    return null;
  }

  public boolean getBoolean(int index) {
    if (array != null) {
      if (index < 0 || index >= array.size())
        return false;

      return array.getBoolean(index);
    } else if (list != null) {
      if (index < 0 || index >= list.size())
        return false;

      Object val = list.get(index);

      // List elements are converted by TypeUtil, with false as the fallback for values it cannot
      // turn into a boolean.
      return TypeUtil.toBoolean(val, false);
    }

    return false;
  }

  public double getDouble(int index) {
    if (array != null) {
      if (index < 0 || index >= array.size())
        return 0;

      return array.getDouble(index);
    } else if (list != null) {
      if (index < 0 || index >= list.size())
        return 0;

      Object val = list.get(index);

      return TypeUtil.toDouble(val, 0);
    }

    return 0;
  }

  public int getInt(int index) {
    if (array != null) {
      if (index < 0 || index >= array.size())
        return 0;

      return array.getInt(index);
    } else if (list != null) {
      if (index < 0 || index >= list.size())
        return 0;

      Object val = list.get(index);

      return TypeUtil.toInt(val, 0);
    }

    return 0;
  }

  public MapReader getMap(int index) {

    if (array != null) {
      if (index < 0 || index >= array.size())
        return null;

      ReadableMap dict = array.getMap(index);

      return new MapReader(dict);
    } else if (list != null) {
      if (index < 0 || index >= list.size())
        return null;

      Object val = list.get(index);

      // Only Map elements are wrapped; the cast is unchecked, so non-String keys would not be
      // caught here.
      if (val instanceof Map) {
        return new MapReader((Map<String, Object>) val);
      }
    }

    return null;
  }

  public String getString(int index) {
    if (array != null) {
      if (index < 0 || index >= array.size())
        return null;

      return array.getString(index);
    } else if (list != null) {
      if (index < 0 || index >= list.size())
        return null;

      Object val = list.get(index);

      return TypeUtil.toString(val);
    }

    return null;
  }

  public int size() {
    if (array != null) {
      return array.size();
    } else if (list != null) {
      return list.size();
    }
    return 0;
  }

  /**
   * Null when this reader wraps a List.
   */
  public ReadableArray unwrap() {
    return array;
  }
}
