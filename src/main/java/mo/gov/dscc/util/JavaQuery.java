/*
 * Wraps one value, normally the Map that JSONUtil's Gson conversion builds from a JSON object, and
 * reads or writes it by key path. Path lookups pass asMap() and the shared static separator to
 * MapUtil, then coerce the result through TypeUtil or DateUtil. When the wrapped value is a list
 * or scalar, asMap() is null and that null is what lookups and setters receive. The parseJson
 * factories always return a query, which wraps null when the input did not yield a JSON object.
 * The separator is public and static, so changing it affects path splitting for every instance on
 * its next call.
 */
package mo.gov.dscc.util;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mo.gov.dscc.model.GGString;

public class JavaQuery {

    // -------------------------------------------------------------------------------
    // Static Variables
    // -------------------------------------------------------------------------------
    public static String separator = ".";

    // -------------------------------------------------------------------------------
    // Static Methods
    // -------------------------------------------------------------------------------
    public static JavaQuery create(Object obj) {
        // Returns a JavaQuery argument as it is instead of wrapping it again, so both references
        // then share one wrapped value.
        JavaQuery ret;
        if (obj instanceof JavaQuery) {
            ret = (JavaQuery) obj;
        } else {
            ret = new JavaQuery(obj);
        }
        return ret;
    }

    /**
     * Bytes are decoded as UTF-8 by JSONUtil.toMap. A top-level value that is not an object yields
     * a query over null.
     */
    public static JavaQuery parseJson(byte[] data) {
        return new JavaQuery(JSONUtil.toMap(data));
    }

    /**
     * A missing file, a read error or bad JSON is caught inside JSONUtil.toMap(File), so each also
     * yields a query over null.
     */
    public static JavaQuery parseJson(File file) {
        return new JavaQuery(JSONUtil.toMap(file));
    }

    /**
     * An unparsable string lets Gson's exception through, while a non-object top-level value
     * yields a query over null.
     */
    public static JavaQuery parseJson(String jsonStr) {
        return new JavaQuery(JSONUtil.toMap(jsonStr));
    }

    // -------------------------------------------------------------------------------
    // Instance Variables
    // -------------------------------------------------------------------------------
    private Object obj;

    // -------------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------------
    private JavaQuery(Object obj) {
        this.obj = obj;
    }

    // -------------------------------------------------------------------------------
    // Instance Methods
    // -------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        // Returns the wrapped list itself, not a copy, so changes made through it change what this
        // query holds.
        List<Object> ret;
        if (this.obj instanceof List) {
            ret = (List) this.obj;
        } else {
            ret = null;
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        Map<String, Object> ret;
        if (this.obj instanceof Map) {
            ret = (Map) this.obj;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Indexes count from 0. Iteration stops as soon as loop returns false, so with [a,b,c] and a
     * loop that returns false at index 1, only a and b are visited. Nothing runs when loop is null
     * or the path does not give a list.
     */
    public void each(String keyPath, Loop loop) {
        if (loop != null) {
            List<Object> list = getList(keyPath);
            if (list != null) {
                int index = 0;
                for (Object element : list) {
                    boolean keepGoing = loop.loop(index++, element);
                    if (!keepGoing) {
                        break;
                    }
                }
            }
        }
    }

    public boolean getBoolean(String keyPath) {
        Object obj = MapUtil.getObject(asMap(), keyPath, separator);
        return TypeUtil.toBoolean(obj, false);
    }

    /**
     * Never returns null: when the path does not resolve to a map, the child wraps null and its
     * getters see null.
     */
    public JavaQuery getChild(String keyPath) {
        return new JavaQuery(getMap(keyPath));
    }

    public double getDouble(String keyPath) {
        Object obj = MapUtil.getObject(asMap(), keyPath, separator);
        return TypeUtil.toDouble(obj, 0);
    }

    /**
     * Reads the four language variants of the map at keyPath from the keys "tc", "sc", "en" and
     * "pt".
     */
    public GGString getGGString(String keyPath) {
        return getGGString(keyPath, "tc", "sc", "en", "pt");
    }

    public GGString getGGString(String keyPath, String keyTc, String keySc, String keyEn, String keyPt) {
        GGString ret;
        Map<String, Object> map = getMap(keyPath);
        if (map == null) {
            ret = null;
        } else {
            ret = GGString.createFromMap(map, keyTc, keySc, keyEn, keyPt);
        }
        return ret;
    }

    public int getInt(String keyPath) {
        Object obj = MapUtil.getObject(asMap(), keyPath, separator);
        return TypeUtil.toInt(obj, 0);
    }

    public Date getIso8601Date(String keyPath, TimeZone tz) {
        String dateStr = MapUtil.getString(asMap(), keyPath, separator);
        return DateUtil.parseIso8601(dateStr, tz);
    }

    public List<Object> getList(String keyPath) {
        return MapUtil.getList(asMap(), keyPath, separator);
    }

    public Map<String, Object> getMap(String keyPath) {
        return MapUtil.getMap(asMap(), keyPath, separator);
    }

    public Object getObject() {
        return this.obj;
    }

    public String getString(String keyPath) {
        return MapUtil.getString(asMap(), keyPath, separator);
    }

    public URL getUrl(String keyPath) {
        String urlStr = getString(keyPath);
        return TypeUtil.toUrl(urlStr);
    }

    /**
     * True for a missing or null value and for any value whose toString() is empty, such as "". An
     * empty list prints as "[]" and the number 0 as "0", so both count as not empty.
     */
    public boolean isEmpty(String keyPath) {
        boolean ret;
        Object obj = MapUtil.getObject(asMap(), keyPath, separator);
        if (obj == null) {
            ret = true;
        } else {
            String str = obj.toString();
            ret = str.isEmpty();
        }
        return ret;
    }

    public boolean isMap() {
        return asMap() != null;
    }

    /**
     * A wrapped list gives its size, any other non-null value (including a map) counts as 1, and
     * null gives 0.
     */
    public int length() {
        int ret;
        List<Object> list = asList();
        if (list != null) {
            ret = list.size();
        } else if (obj != null) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Writes into the wrapped map through MapUtil.putObject. If the query wraps something other
     * than a map, asMap() passes null.
     */
    public void setBoolean(String key, boolean value) {
        MapUtil.putObject(asMap(), key, value);
    }

    public void setDouble(String key, double value) {
        MapUtil.putObject(asMap(), key, value);
    }

    /**
     * setInt is the only setter that passes the separator and a true flag to MapUtil.putObject;
     * the others use the three-argument form.
     */
    public void setInt(String key, int value) {
        MapUtil.putObject(asMap(), key, value, true, separator);
    }

    public void setLong(String key, long value) {
        MapUtil.putObject(asMap(), key, value);
    }

    public void setObject(Object obj) {
        this.obj = obj;
    }

    public void setString(String key, String value) {
        MapUtil.putObject(asMap(), key, value);
    }

    /**
     * Callback for each(): return true to receive the next element, false to stop.
     */
    public interface Loop {
        boolean loop(int index, Object value);
    }
}
