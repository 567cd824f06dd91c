/*
 * Reads values by key from either a React Native bridge map or a plain Java Map, whichever the
 * constructor was given, converting them to the type each accessor asks for. Bridge reads check
 * hasKey and then switch on the stored type, so booleans, numbers and numeric strings can be read
 * as numbers or text, while arrays, maps and nulls give the default. Plain-map reads pass the raw
 * value to TypeUtil or ColorUtil with the same default. Nested arrays and maps come back as new
 * ArrayReader or MapReader instances.
 */
package mo.gov.dscc.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.net.URL;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.model.GGString;

public class MapReader {
  /**
   * Each constructor sets one of these two fields; the other stays null.
   */
  private ReadableMap map;
  private Map<String, Object> hashMap;

  public MapReader(ReadableMap map) {
    this.map = map;
  }

  public  MapReader(Map<String, Object> hashMap) {
    this.hashMap = hashMap;
  }

  /**
   * Parses the JSON text into a plain Map first, then copies it into a writable bridge map.
   */
  public static WritableMap jsonStringToWritableMap(String jsonStr) {
    Map<String, Object> map = JSONUtil.toMap(jsonStr);
    return Arguments.makeNativeMap(map);
  }

  public ArrayReader getArray(String key) {
    if (map != null) {
      if (!map.hasKey(key))
        return null;

      ReadableArray array = this.map.getArray(key);

      return new ArrayReader(array);
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      // A value that is not a List, including a missing key, gives null.
      if (val instanceof List) {
        return new ArrayReader((List) val);
      }
    }

    return null;
  }

  public boolean getBoolean(String key) {
    if (map != null) {
      if (!map.hasKey(key))
        return false;

      return this.map.getBoolean(key);
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      return TypeUtil.toBoolean(val, false);
    }

    return false;
  }

  public int getColor(String key, int defaultColor) {
    if (map != null) {
      if (!map.hasKey(key))
        return defaultColor;

      // Goes through getString, so a number or boolean is turned into text before parsing, which
      // then fails and yields defaultColor.
      String colorStr = getString(key);

      return ColorUtil.parse(colorStr, defaultColor);
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      return ColorUtil.parse(TypeUtil.toString(val), defaultColor);
    }

    return defaultColor;
  }
    
  public double getDouble(String key) {
    return getDouble(key, 0);
  }

  public double getDouble(String key, double defaultValue) {
    if (map != null) {
      if (!map.hasKey(key))
        return defaultValue;

      switch (map.getType(key)) {
        case Array:
        case Map:
        case Null:
          return defaultValue;
        case Boolean:
          // Booleans read as 1 for true and 0 for false.
          return map.getBoolean(key) ? 1 : 0;
        case Number:
          return map.getDouble(key);
        case String:
          // Numeric strings are parsed; for example "2.5" gives 2.5, while unparseable text gives
          // defaultValue.
          return TypeUtil.toDouble(map.getString(key), defaultValue);
      }
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      return TypeUtil.toDouble(val, defaultValue);
    }

    // Also reached if the bridge type switch matches no case.
    return defaultValue;
  }
    
  public float getFloat(String key, float defaultValue) {
    if (map != null) {
      if (!map.hasKey(key))
        return defaultValue;

      switch (map.getType(key)) {
        case Array:
        case Map:
        case Null:
          return defaultValue;
        case Boolean:
          return map.getBoolean(key) ? 1f : 0f;
        case Number:
          return (float) map.getDouble(key);
        case String:
          return TypeUtil.toFloat(map.getString(key), defaultValue);
      }
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      // A missing key gives a null value here, which TypeUtil receives along with defaultValue.
      return TypeUtil.toFloat(val, defaultValue);
    }

    return defaultValue;
  }

  public int getInt(String key) {
    return getInt(key, 0);
  }

  public int getInt(String key, int defaultValue) {
    if (map != null) {
      if (!map.hasKey(key))
        return defaultValue;

      // Converts by bridge type through getDouble, then truncates to an int.
      return (int) getDouble(key, defaultValue);
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      return TypeUtil.toInt(val, defaultValue);
    }

    return defaultValue;
  }

  public MapReader getMap(String key) {
    if (map != null) {
      if (!map.hasKey(key))
        return null;

      ReadableMap dict = this.map.getMap(key);

      return new MapReader(dict);
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      // Anything other than a Map, including a missing key, gives null.
      if (val instanceof Map) {
        return new MapReader((Map) val);
      }
    }

    return null;
  }

  /**
   * The nested map's text per language, under "tc", "sc", "en" and "pt" as in
   * JavaQuery.getGGString. A missing map gives null.
   */
  public GGString getGGString(String key) {
    MapReader values = getMap(key);
    return values == null ? null : GGString.create(values.getString("tc"), values.getString("sc"), values.getString("en"), values.getString("pt"));
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    if (map != null) {
      if (!map.hasKey(key))
        return defaultValue;

      switch (map.getType(key)) {
        case Array:
        case Null:
        case Map:
          return defaultValue;
        case Boolean:
          return String.valueOf(map.getBoolean(key));
        case Number:
          // Print whole numbers without a fractional part
          double d = map.getDouble(key);
          int i = map.getInt(key);
          // For example 3.0 gives "3", while 3.5 differs from its int 3 and gives "3.5".
          return Math.abs(d - i) <= Double.MIN_VALUE ? String.valueOf(i) : String.valueOf(d);
        case String:
          return map.getString(key);
      }
    } else if (hashMap != null) {
      Object val = hashMap.get(key);

      return TypeUtil.toString(val, defaultValue);
    }

    return defaultValue;
  }

  public URL getURL(String key) {
    // Uses the string conversion, so a number stored under key is read as its text form first.
    return TypeUtil.toUrl(getString(key));
  }

  public boolean hasKey(String key) {
    // Checks the bridge map, or the plain Map when the reader wraps one.
    return map != null ? map.hasKey(key) : hashMap != null && hashMap.containsKey(key);
  }

  /**
   * Null when this reader wraps a plain Map.
   */
  public ReadableMap unwrap() {
    return map;
  }
}
