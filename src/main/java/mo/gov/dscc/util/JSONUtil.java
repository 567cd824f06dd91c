/*
 * Reads typed values out of JSON held in two libraries and converts JSON text, bytes, files and
 * streams into plain Java maps and lists. For org.json objects, the key-path getters split a path
 * such as "a.b.c" on dots, walk the nested objects and return the caller's default, or null, when
 * a link is missing or JSON null. The Gson side has JsonElement readers, a pair of JsonReader
 * helpers used around one field of an object, and the Map/Object converters. The Map/Object
 * converters all go through one lazily built Gson whose NaturalDeserializer turns trees into
 * HashMap, ArrayList, numbers, Boolean and String. The toString methods serialize back through
 * that same Gson. Many methods log or print a failure and return null or a default instead of
 * throwing, but parse, toJSONObject(byte[]) and the String-based Map/Object converters can throw.
 */
package mo.gov.dscc.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mo.gov.dscc.model.GGAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtil {
    /**
     * Built on the first call to getGson and then reused by every Gson-based conversion and
     * serialization method in this class.
     */
    private static Gson gson = null;

    public JSONUtil() {
    }

    /**
     * Consumes the opening brace of the next object, then reads member names and skips each value
     * until the name equals node. On true, the reader sits just before that member's value, so the
     * caller must read the value next and can then call skipRestOfObjectAndEndObject. For
     * {"a":1,"b":[2]} with node "b", the pair "a":1 is skipped and the next read returns the
     * array. On false, every member has been read and the closing brace has not. A null reader
     * also gives false. Only IOException is caught.
     */
    public static boolean beginObjectAndSkipTo(JsonReader jr, String node) {
        boolean ret;

        if (jr == null) {
            ret = false;
        } else {
            ret = false;
            try {
                jr.beginObject();
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    if (key.equals(node)) {
                        ret = true;
                        break;
                    } else {
                        jr.skipValue();
                    }
                }
            } catch (IOException e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * getString gives null for a null, JsonNull, array or object element, so in those cases
     * DateUtil.parseIso8601 receives null.
     */
    public static Date getDate(JsonElement value, TimeZone tz) {
        String str = getString(value);
        Date ret = DateUtil.parseIso8601(str, tz);
        return ret;
    }

    /**
     * Returns defaultValue for null, for JsonNull, arrays and objects (none pass isJsonPrimitive),
     * and for primitives Gson cannot read as a double. A numeric string such as "2.5" yields 2.5,
     * while "abc" throws inside getAsDouble and leaves the default in ret.
     */
    public static double getDouble(JsonElement value, double defaultValue) {
        double ret = defaultValue;
        if (value != null && value.isJsonPrimitive()) {
            try {
                ret = value.getAsDouble();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Lazily builds one shared Gson for the whole process. Registering NaturalDeserializer for
     * Object.class makes every fromJson(..., Object.class) below produce HashMap, ArrayList,
     * Integer/Long/Double, Boolean or String.
     */
    public static Gson getGson() {
        // Checked once without the lock and again while holding the class lock, so two threads
        // arriving together before initialization build only one Gson.
        if (gson == null) {
            synchronized (JSONUtil.class) {
                if (gson == null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
                    // Gson hands GGAddress values to GGAddress.JsonAdapter instead of its
                    // reflective handling.
                    gsonBuilder.registerTypeAdapter(GGAddress.class, new GGAddress.JsonAdapter());
                    gson = gsonBuilder.create();
                }
            }
        }
        return gson;
    }

    /**
     * Follows the same rules as getDouble but reads with getAsInt. A primitive that cannot be read
     * as an int, such as the string "2.7" or "abc", leaves defaultValue in place.
     */
    public static int getInt(JsonElement value, int defaultValue) {
        int ret = defaultValue;
        if (value != null && value.isJsonPrimitive()) {
            try {
                ret = value.getAsInt();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Finds the array through getJSONArray's key-path walk and returns null when that gives null.
     * Each element is then read with getInt. An element that fails is logged and stays 0, so the
     * result always has the JSON array's length. For [1,"x",3] the result is {1,0,3}.
     */
    public static int[] getIntArray(JSONObject json, String keyPath) {
        int[] ret;
        JSONArray array = JSONUtil.getJSONArray(json, keyPath);
        if (array == null) {
            ret = null;
        } else {
            ret = new int[array.length()];
            for (int idx = 0; idx < ret.length; idx++) {
                try {
                    ret[idx] = array.getInt(idx);
                } catch (Exception e) {
                    String msg = "Failed to get int at index " + idx + " from array " + keyPath;
                    Log.e("DSCC", msg, e);
                }
            }
        }
        return ret;
    }

    /**
     * With keyPath "a.b.c", the path splits into a, b and c. The walk descends through a and b as
     * objects and reads c as an array. A missing or JSON-null intermediate key returns null at
     * once. A link that exists but is not an object, or a final value that is not an array, throws
     * JSONException, which is logged and also leaves null. Because String.split drops trailing
     * empty strings, "a." resolves like "a". A null json, or a null or empty path, also gives
     * null.
     */
    public static JSONArray getJSONArray(JSONObject json, String keyPath) {
        JSONArray array = null;
        if (keyPath != null && keyPath.length() != 0 && json != null) {
            try {
                if (keyPath.indexOf('.') > -1) {
                    JSONObject obj;
                    String[] paths = keyPath.split("\\.");
                    int n = paths.length;
                    obj = json;
                    for (int i = 0; i < n - 1; i++) {
                        String key = paths[i];
                        if (obj.isNull(key)) {
                            return null;
                        }
                        obj = obj.getJSONObject(key);
                    }
                    String key = paths[n - 1];
                    if (obj.isNull(key)) {
                        array = null;
                    } else {
                        array = obj.getJSONArray(key);
                    }
                } else {
                    if (json.isNull(keyPath)) {
                        array = null;
                    } else {
                        array = json.getJSONArray(keyPath);
                    }
                }
            } catch (JSONException e) {
                String msg = "Failed to get array from JSON object with key path '" + keyPath + "'";
                Log.e("DSCC", msg);
            }
        }
        return array;
    }

    /**
     * Walks the path like getJSONArray, but a missing or null intermediate key sets obj to null
     * and breaks out, so the result is defVal. org.json getBoolean accepts true/false and the
     * strings "true"/"false" in any case. Any other value throws JSONException, which is logged
     * and mapped to defVal.
     */
    public static boolean getJSONBoolean(JSONObject json, String keyPath, boolean defVal) {
        boolean ret;
        try {
            if (keyPath == null || keyPath.length() == 0 || json == null) {
                return defVal;
            }

            if (keyPath.indexOf('.') > -1) {
                String[] paths = keyPath.split("\\.");
                JSONObject obj = json;
                for (int i = 0, n = paths.length; i < (n - 1); i++) {
                    String key = paths[i];
                    if (obj.isNull(key)) {
                        obj = null;
                        break;
                    } else {
                        obj = obj.getJSONObject(key);
                    }
                }
                if (obj != null) {
                    String key = paths[paths.length - 1];
                    if (obj.isNull(key)) {
                        ret = defVal;
                    } else {
                        ret = obj.getBoolean(key);
                    }
                } else {
                    ret = defVal;
                }
            } else {
                if (json.isNull(keyPath)) {
                    ret = defVal;
                } else {
                    ret = json.getBoolean(keyPath);
                }
            }
        } catch (JSONException e) {
            ret = defVal;
            Log.e("DSCC", "Failed to get boolean from JSON object with key path '" + keyPath + "'");
        }

        return ret;
    }

    /**
     * A null array or a negative index gives defaultValue. Every other index goes to
     * arr.getDouble. An index equal to the length, or a value that cannot be read as a number,
     * throws JSONException there; it is printed and mapped to defaultValue.
     */
    public static double getJSONDouble(JSONArray arr, int idx, double defaultValue) {
        double res = defaultValue;
        if (arr != null) {
            if (idx < 0 || idx > arr.length()) {
                res = defaultValue;
            } else {
                try {
                    res = arr.getDouble(idx);
                } catch (JSONException e) {
                    e.printStackTrace();
                    res = defaultValue;
                }
            }
        }
        return res;
    }

    /**
     * Uses the same path walk and defaults as getJSONBoolean, reading the last key with org.json
     * getDouble. For {"a":{"b":"x"}} and "a.b", getDouble throws, the failure is logged and defVal
     * is returned.
     */
    public static double getJSONDouble(JSONObject json, String keyPath, double defVal) {
        double ret;
        try {
            if (keyPath == null || keyPath.length() == 0 || json == null) {
                return defVal;
            }

            if (keyPath.indexOf('.') > -1) {
                String[] paths = keyPath.split("\\.");
                JSONObject obj = json;
                for (int i = 0, n = paths.length; i < (n - 1); i++) {
                    String key = paths[i];
                    if (obj.isNull(key)) {
                        obj = null;
                        break;
                    } else {
                        obj = obj.getJSONObject(key);
                    }
                }
                if (obj != null) {
                    String key = paths[paths.length - 1];
                    if (obj.isNull(key)) {
                        ret = defVal;
                    } else {
                        ret = obj.getDouble(key);
                    }
                } else {
                    ret = defVal;
                }
            } else {
                if (json.isNull(keyPath)) {
                    ret = defVal;
                } else {
                    ret = json.getDouble(keyPath);
                }
            }
        } catch (JSONException e) {
            ret = defVal;
            Log.e("DSCC", "Failed to get double from JSON object with key path '" + keyPath + "'");
        }

        return ret;
    }

    /**
     * Follows the same index and failure rules as the JSONArray overload of getJSONDouble, reading
     * the element with getInt.
     */
    public static int getJSONInt(JSONArray arr, int idx, int defaultValue) {
        int ret = defaultValue;
        if (arr != null) {
            if (idx < 0 || idx > arr.length()) {
                ret = defaultValue;
            } else {
                try {
                    ret = arr.getInt(idx);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret = defaultValue;
                }
            }
        }
        return ret;
    }

    /**
     * Uses the path walk of getJSONBoolean and reads the last key with org.json getInt. A missing
     * or null key, or a value getInt rejects, yields defVal.
     */
    public static int getJSONInt(JSONObject json, String keyPath, int defVal) {
        int ret;
        try {
            if (keyPath == null || keyPath.length() == 0 || json == null) {
                return defVal;
            }

            if (keyPath.indexOf('.') > -1) {
                String[] paths = keyPath.split("\\.");
                JSONObject obj = json;
                for (int i = 0, n = paths.length; i < (n - 1); i++) {
                    String key = paths[i];
                    if (obj.isNull(key)) {
                        obj = null;
                        break;
                    } else {
                        obj = obj.getJSONObject(key);
                    }
                }
                if (obj != null) {
                    String key = paths[paths.length - 1];
                    if (obj.isNull(key)) {
                        ret = defVal;
                    } else {
                        ret = obj.getInt(key);
                    }
                } else {
                    ret = defVal;
                }
            } else {
                if (json.isNull(keyPath)) {
                    ret = defVal;
                } else {
                    ret = json.getInt(keyPath);
                }
            }
        } catch (JSONException e) {
            ret = defVal;
            Log.e("DSCC", "Failed to get int from JSON object with key path '" + keyPath + "'");
        }

        return ret;
    }

    /**
     * Uses the same path walk and defaults as getJSONInt, but reads the last key with getLong, so
     * values beyond the int range come back whole.
     */
    public static long getJSONLong(JSONObject json, String keyPath, long defVal) {
        long ret;
        try {
            if (keyPath == null || keyPath.length() == 0 || json == null) {
                return defVal;
            }

            if (keyPath.indexOf('.') > -1) {
                String[] paths = keyPath.split("\\.");
                JSONObject obj = json;
                for (int i = 0, n = paths.length; i < (n - 1); i++) {
                    String key = paths[i];
                    if (obj.isNull(key)) {
                        obj = null;
                        break;
                    } else {
                        obj = obj.getJSONObject(key);
                    }
                }
                if (obj != null) {
                    String key = paths[paths.length - 1];
                    if (obj.isNull(key)) {
                        ret = defVal;
                    } else {
                        ret = obj.getLong(key);
                    }
                } else {
                    ret = defVal;
                }
            } else {
                if (json.isNull(keyPath)) {
                    ret = defVal;
                } else {
                    ret = json.getLong(keyPath);
                }
            }
        } catch (JSONException e) {
            ret = defVal;
            Log.e("DSCC", "Failed to get int from JSON object with key path '" + keyPath + "'");
        }

        return ret;
    }

    /**
     * Here the bounds check is index >= length, so an index past the end returns null without
     * calling org.json. Only an element that is not an object reaches the catch, is logged and
     * gives null.
     */
    public static JSONObject getJSONObject(JSONArray array, int index) {
        JSONObject ret;

        if (array == null) {
            ret = null;
        } else if (index < 0 || index >= array.length()) {
            ret = null;
        } else {
            try {
                ret = array.getJSONObject(index);
            } catch (JSONException e) {
                ret = null;
                Log.e("DSCC", "Failed to get object at index " + index + " from JSON array");
            }
        }
        return ret;
    }

    /**
     * Walks the path exactly like getJSONArray, but the last key must name an object. For
     * {"a":{"b":{"c":1}}} with "a.b", the result is the object {"c":1}. A missing or null key
     * gives null, and a wrong type is logged and gives null.
     */
    public static JSONObject getJSONObject(JSONObject json, String keyPath) {
        JSONObject object = null;
        if (keyPath != null && keyPath.length() != 0 && json != null) {
            try {
                if (keyPath.indexOf('.') > -1) {
                    String[] paths = keyPath.split("\\.");
                    int n = paths.length;
                    JSONObject obj = json;
                    for (int i = 0; i < n - 1; i++) {
                        String key = paths[i];
                        if (obj.isNull(key)) {
                            return null;
                        }
                        obj = obj.getJSONObject(key);
                    }
                    String key = paths[n - 1];
                    if (obj.isNull(key)) {
                        object = null;
                    } else {
                        object = obj.getJSONObject(key);
                    }
                } else {
                    if (json.isNull(keyPath)) {
                        object = null;
                    } else {
                        object = json.getJSONObject(keyPath);
                    }
                }
            } catch (JSONException e) {
                Log.e("DSCC", "Failed to get object from JSON object with key path '" + keyPath + "'");
            }
        }
        return object;
    }

    /**
     * A null array or a negative index gives defaultValue. Any other index goes to arr.getString,
     * and a JSONException from it is printed and mapped to defaultValue.
     */
    public static String getJSONString(JSONArray arr, int idx, String defaultValue) {
        String s;
        if (arr == null) {
            s = defaultValue;
        } else if (idx < 0 || idx > arr.length()) {
            s = defaultValue;
        } else {
            try {
                s = arr.getString(idx);
            } catch (JSONException e) {
                e.printStackTrace();
                s = defaultValue;
            }
        }
        return s;
    }

    /**
     * Uses the same path walk and defaults as getJSONBoolean, reading the last key with org.json
     * getString.
     */
    public static String getJSONString(JSONObject json, String keyPath, String defVal) {
        String ret;
        try {
            if (keyPath == null || keyPath.length() == 0 || json == null) {
                return defVal;
            }

            if (keyPath.indexOf('.') > -1) {
                String[] paths = keyPath.split("\\.");
                JSONObject obj = json;
                for (int i = 0, n = paths.length; i < (n - 1); i++) {
                    String key = paths[i];
                    if (obj.isNull(key)) {
                        obj = null;
                        break;
                    } else {
                        obj = obj.getJSONObject(key);
                    }
                }
                if (obj != null) {
                    String key = paths[paths.length - 1];
                    if (obj.isNull(key)) {
                        ret = defVal;
                    } else {
                        ret = obj.getString(key);
                    }
                } else {
                    ret = defVal;
                }
            } else {
                if (json.isNull(keyPath)) {
                    ret = defVal;
                } else {
                    ret = json.getString(keyPath);
                }
            }
        } catch (JSONException e) {
            ret = defVal;
            Log.e("DSCC", "Failed to get string from JSON object with key path '" + keyPath + "'");
        }

        return ret;
    }

    /**
     * Only primitives produce text. The number 5 gives "5" and true gives "true". Null, JsonNull,
     * arrays and objects give null.
     */
    public static String getString(JsonElement value) {
        return (value != null && value.isJsonPrimitive()) ? value.getAsString() : null;
    }

    // -------------------------------------------------------------------------------
    // Conversion Methods
    // -------------------------------------------------------------------------------
    public static JSONObject parse(String jsonStr) throws JSONException {
        // Reads only the first JSON value in the text, and text after it is not examined. An
        // array, string, number or the null literal parses without error, but it is not a
        // JSONObject, so it is logged at debug level and null is returned. Malformed text throws
        // JSONException to the caller.
        Object obj = new JSONTokener(jsonStr).nextValue();
        if (obj == null) {
            obj = null;
        } else if (obj instanceof JSONObject) {
            obj = (JSONObject) obj;
        } else {
            Log.d("DSCC", "Invalid JSON string: " + jsonStr);
            obj = null;
        }
        return (JSONObject) obj;
    }

    /**
     * Counterpart to beginObjectAndSkipTo: once the found member's value has been read, it skips
     * every remaining name/value pair and consumes the closing brace, leaving the reader after the
     * object. It returns false for a null reader or an IOException.
     */
    public static boolean skipRestOfObjectAndEndObject(JsonReader jr) {
        boolean ret;
        if (jr == null) {
            ret = false;
        } else {
            ret = false;
            try {
                while (jr.hasNext()) {
                    jr.nextName();
                    jr.skipValue();
                }
                jr.endObject();
                ret = true;
            } catch (IOException e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Each element must itself be an array. For [[1],[2],3], getJSONArray fails at index 2, the
     * log reports index=2, and the whole result is null rather than a partly filled array. index
     * is declared outside the try so that the log can report it.
     */
    public static JSONArray[] toJSONArray(JSONArray arr) {
        JSONArray[] ret;

        // Check
        if (arr == null) {
            ret = null;
        } else {
            // Convert
            int index = 0;
            try {
                int n = arr.length();
                ret = new JSONArray[n];
                for (index = 0; index < n; index++) {
                    ret[index] = arr.getJSONArray(index);
                }
            } catch (Exception e) {
                String msg = "Failed to convert JSON array of JSON arrays to native array of JSON arrays";
                Log.e("DSCC", msg + ", index=" + index);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Returns null for null text, and also for text org.json cannot parse as an array, after
     * printing the stack trace.
     */
    public static JSONArray toJSONArray(String jsonStr) {
        JSONArray ret;
        if (jsonStr == null) {
            ret = null;
        } else {
            ret = null;
            try {
                ret = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Decodes the bytes with the platform default charset, unlike toMap(byte[]), which decodes
     * them as UTF-8. Null data throws NullPointerException, and malformed JSON throws
     * JSONException to the caller.
     */
    public static JSONObject toJSONObject(byte[] data) throws JSONException {
        if (data == null) {
            throw new NullPointerException("Data is null");
        }
        String jsonStr = new String(data);
        JSONObject ret = new JSONObject(jsonStr);
        return ret;
    }

    /**
     * Returns null for null text, and also when org.json rejects the text, after printing the
     * stack trace.
     */
    public static JSONObject toJSONObject(String jsonStr) {
        JSONObject ret;

        if (jsonStr == null) {
            ret = null;
        } else {
            ret = null;
            try {
                ret = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Every Java platform must support UTF-8, so the UnsupportedEncodingException branch is not
     * expected to run. The decoded text then follows toMap(String)'s rules.
     */
    public static Map<String, Object> toMap(byte[] data) {
        Map<String, Object> result = null;
        try {
            String jsonStr = new String(data, "UTF-8");
            result = toMap(jsonStr);
        } catch (UnsupportedEncodingException e) {
            Log.e("DSCC", "Error decoding string", e);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(File file) {
        // The file is read with FileReader, which uses the default charset, and parsed through the
        // shared Gson. A top-level array or scalar, for example a file holding [1,2], is not a Map
        // and gives null. Any exception, including a read error or malformed JSON, is printed and
        // also gives null. The reader is closed in finally on every path.
        Map<String, Object> ret = null;
        if (file != null && file.isFile()) {
            Reader reader = null;
            try {
                reader = new FileReader(file);
                Object obj = toObject(reader);
                if (obj instanceof Map) {
                    ret = (Map) obj;
                } else {
                    ret = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(InputStream is) {
        // Works like toMap(File). Closing the InputStreamReader in finally also closes the
        // caller's stream, so the stream cannot be reused after this call.
        Map<String, Object> ret = null;

        if (is != null) {
            Reader reader = null;
            try {
                reader = new InputStreamReader(is);
                Object obj = JSONUtil.toObject(reader);
                if (obj instanceof Map) {
                    ret = (Map) obj;
                } else {
                    ret = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(String jsonStr) {
        // Null or empty text, and a top-level value that is not an object, give null. Malformed
        // text makes Gson throw, and that exception is not caught here.
        Object obj = toObject(jsonStr);
        if (obj instanceof Map) {
            obj = (Map) obj;
        } else {
            obj = null;
        }
        return (Map) obj;
    }

    /**
     * Parses the reader's content through getGson, so the result has the types NaturalDeserializer
     * produces. The reader is left open; the toMap overloads close it themselves.
     */
    public static Object toObject(Reader reader) {
        Object ret;
        if (reader == null) {
            ret = null;
        } else {
            Gson g = getGson();
            ret = g.fromJson(reader, Object.class);
        }
        return ret;
    }

    /**
     * Null or empty text returns null without calling Gson. A Gson parse exception for bad text
     * propagates to the caller.
     */
    public static Object toObject(String jsonStr) {
        Object ret;
        if (jsonStr == null || jsonStr.length() == 0) {
            ret = null;
        } else {
            Gson g = getGson();
            ret = g.fromJson(jsonStr, Object.class);
        }
        return ret;
    }

    /**
     * Every element must be an object. If any element fails, the whole result is null and the
     * partly filled array is discarded.
     */
    public static JSONObject[] toObjectArray(JSONArray arr) {
        JSONObject[] ret;

        // Check
        if (arr == null) {
            ret = null;
        } else {
            // Convert
            int index;
            try {
                int n = arr.length();
                ret = new JSONObject[n];
                for (index = 0; index < n; index++) {
                    ret[index] = arr.getJSONObject(index);
                }
            } catch (Exception e) {
                String msg = "Failed to convert JSON array of objects to native array of objects ";
                Log.e("DSCC", msg);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Serializes with the shared Gson, so GGAddress elements go through the adapter registered in
     * getGson. A null list gives null rather than the text "null".
     */
    public static String toString(List<?> list) {
        String ret;
        if (list == null) {
            ret = null;
        } else {
            Gson gson = getGson();
            ret = gson.toJson(list);
        }
        return ret;
    }

    /**
     * Works like toString(List): a null map gives null, and other maps are written by the shared
     * Gson.
     */
    public static String toString(Map<?, ?> map) {
        String ret;
        if (map == null) {
            ret = null;
        } else {
            Gson gson = getGson();
            ret = gson.toJson(map);
        }
        return ret;
    }

    // -------------------------------------------------------------------------------
    // Private Classes
    // -------------------------------------------------------------------------------
    private static class NaturalDeserializer implements JsonDeserializer<Object> {
        /**
         * Maps a JSON tree to plain Java values: JSON null becomes null, objects become HashMap,
         * arrays become ArrayList, and primitives go through handlePrimitive. Nested values go back
         * through the context with Object.class, so they re-enter this deserializer.
         */
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // context.deserialize with Object.class brings each nested element back into this
            // method. The recursion therefore goes as deep as the JSON nesting.
            Object ret;
            if (json.isJsonNull()) {
                ret = null;
            } else if (json.isJsonPrimitive()) {
                ret = handlePrimitive(json.getAsJsonPrimitive());
            } else if (json.isJsonArray()) {
                ret = handleArray(json.getAsJsonArray(), context);
            } else {
                ret = handleObject(json.getAsJsonObject(), context);
            }
            return ret;
        }

        /**
         * Keeps the element order of the JSON array, and JSON null elements become null entries.
         */
        private Object handleArray(JsonArray json, JsonDeserializationContext context) {
            List<Object> array = new ArrayList<Object>(json.size());
            for (int i = 0; i < json.size(); i++) {
                JsonElement element = json.get(i);
                array.add(context.deserialize(element, Object.class));
            }
            return array;
        }

        /**
         * A HashMap does not keep the key order of the JSON object, so callers must not rely on
         * iteration order.
         */
        private Object handleObject(JsonObject json, JsonDeserializationContext context) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                map.put(entry.getKey(), context.deserialize(entry.getValue(), Object.class));
            }
            return map;
        }

        private Object handlePrimitive(JsonPrimitive json) {
            Object o;

            if (json.isBoolean()) {
                o = json.getAsBoolean();
            } else if (json.isString()) {
                o = json.getAsString();
            } else {
                BigDecimal bigDec = json.getAsBigDecimal();
                // Find out if it is an int type
                try {
                    // toBigIntegerExact throws only for a non-zero fraction, so 2.0 and 1e2 count
                    // as whole numbers (2 and 100), while 1.5 goes to the Double branch below.
                    bigDec.toBigIntegerExact();
                    try {
                        // Whole numbers that fit in 32 bits become Integer. Larger values such as
                        // 3000000000 make intValueExact throw and become Long.
                        o = bigDec.intValueExact();
                    } catch (ArithmeticException e) {
                        o = bigDec.longValue();
                    }
                } catch (ArithmeticException e) {
                    o = bigDec.doubleValue();
                }
            }
            return o;
        }
    }
}
