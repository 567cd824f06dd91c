package mo.gov.dscc.util;

import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapUtil {
	/**
	 * 
	 * 
	 * @param map
	 * @param key
	 *            the key to look up
	 * @param defaultValue
	 *            the default value to use if unable to find or parse the key
	 * @param separator
	 *            the separator to use for key path, or null if no separator is
	 *            used.
	 * @return
	 */
	public static boolean getBoolean(Map<String, Object> map, final String key,
			boolean defaultValue, String separator) {
		boolean ret;
		Object obj = getObject(map, key, separator);
		ret = TypeUtil.toBoolean(obj, defaultValue);
		return ret;
	}

	public static Date getDate(Map<String, Object> map, TimeZone timeZone,
			String keyPath, String separator) {
		Date ret;
		String dateStr = getString(map, keyPath, separator);
		Date date = DateUtil.parseIso8601(dateStr, timeZone);
		ret = date;
		return ret;
	}

	public static double getDouble(Map<String, Object> map, String key,
			double defaultValue, String separator) {
		double ret;
		Object value = getObject(map, key, separator);
		ret = TypeUtil.toDouble(value, defaultValue);
		return ret;
	}

	public static int getInt(Map<String, Object> map, String key,
			int defaultValue, String separator) {
		int ret;
		Object value = getObject(map, key, separator);
		ret = TypeUtil.toInt(value, defaultValue);
		return ret;
	}

	/**
	 * 
	 * @param map
	 *            map to be queried
	 * @param keyPath
	 *            the path to the wanted item
	 * @param separator
	 *            the separator for the key path
	 * @return the list, or null if unavailable
	 */
	public static List getList(Map<String, Object> map, String keyPath,
			String separator) {
		Object obj = getObject(map, keyPath, separator);
		// Also null when the value exists but is not a List.
		List ret = obj instanceof List ? (List) obj : null;
		return ret;
	}

	/**
	 * Access the specified element of a list without separator
	 * 
	 * @param map
	 *            JSON object to search
	 * @param arrayNotation
	 *            Array notation for array element. For example: <li>
	 *            <code>array[0]</code> means the 1st element in the array</li>
	 *            <li><code>array</code> means the array itself</li>
	 * @return
	 */
	public static Object getListElement(Map<String, Object> map,
			String arrayNotation) {
		Object ret = null;
		if (TextUtils.isEmpty(arrayNotation)) {
			ret = null;
		} else {
			// Only the text before the first '[' is the key. For example, "a[2][0]" reads key "a",
			// then element 2 of that list, then element 0 of that.
			int p = arrayNotation.indexOf("[");
			if (p < 0)
				// There is no [, so just return the naked value.
				ret = map.get(arrayNotation);
			else {
				// There are [. For example:
				// array[0][1]
				// The first 'array' is the key.
				String key = arrayNotation.substring(0, p);
				Object obj = getList(map, key, null);
				if (obj != null) {
					// Only bracketed digit runs are matched, so other text between brackets is
					// skipped. "a[1]x[2]" reads like "a[1][2]", and "[-1]" is not an index.
					Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
					Matcher matcher = pattern.matcher(arrayNotation);
					while (matcher.find()) {
						p = matcher.start();
						int p1 = p + 1;
						int p2 = matcher.end() - 1;
						String indexString = arrayNotation.substring(p1, p2);
						int index = TypeUtil.toInt(indexString, -1);

						// A path deeper than the nesting, such as "a[0][0]" where a[0] is a
						// string, yields null.
						if (!(obj instanceof List)) {
							// Unexpected type -- not a list
							obj = null;
							break;
						}
						List list = (List) obj;
						// An out-of-range index yields null rather than an exception.
						if ((index >= 0) && (index < list.size()))
							obj = list.get(index);
						else
							// Index out of bounds
							obj = null;

						if (obj == null)
							// No need to search anymore if we have null
							break;
					}
					ret = obj;
				}
			}
		}

		return ret;
	}

	/**
	 * 
	 * @param map
	 *            map to be queried
	 * @param keyPath
	 *            the path to the wanted item
	 * @param separator
	 *            the separator for the key path
	 * @return the map, or null if unavailable
	 */

	public static Map<String, Object> getMap(Map<String, Object> map,
			String keyPath, String separator) {
		Object obj = getObject(map, keyPath, separator);
		Map<String, Object> ret = obj instanceof Map ? (Map) obj : null;
		return ret;
	}

	/**
	 * Access an object in the map. The key can be a keyPath, which should
	 * follow the pattern like this: name1/name2/name3 <br>
	 * Intermediate keys have to be key of a map.
	 * <p>
	 * For example, <br>
	 * { <br>
	 * "name1":{ <br>
	 * "name2":{ <br>
	 * "name3":"last"}}}<br>
	 * The above map has a keyPath of name1/name2/name3.
	 * 
	 * @param map
	 *            the root
	 * @param keyPath
	 *            the path to the wanted item
	 * @param separator
	 *            the separator for the key path
	 * @return the object, or null if unavailable
	 */
	public static Object getObject(Map<String, Object> map, String keyPath,
			String separator) {
		Object ret = null;
		// A keyPath equal to the separator, for example "/", returns the root map itself.
		if ((map == null) || (TextUtils.isEmpty(keyPath)))
			return null;
		else if (TextUtils.equals(keyPath, separator))
			ret = map;
		else {
			// With no separator, the whole keyPath is one literal key, and brackets are not
			// interpreted.
			if (TextUtils.isEmpty(separator))
				ret = map.get(keyPath);
			else {
				int p = keyPath.indexOf(separator);

				// With a separator set but absent from keyPath, brackets are still interpreted,
				// for example "list[3]".
				if (p < 0)
					// There is no separator, so try to access an array
					// element.
					ret = getListElement(map, keyPath);
				else {
					// There is separator.
					String[] keys = StringUtil.splitBySeparator(keyPath,
							separator);
					// Each segment may carry its own brackets, for example "a/b[1]/c".
					ret = getObject(map, keys);
				}

			}
		}
		return ret;
	}

	/**
	 * 
	 * @param map
	 *            the map to access
	 * @param keys
	 *            all but the last element should be the key of a map
	 * @return
	 */
	public static Object getObject(Map<String, Object> map, String[] keys) {
		if ((map == null) || (keys == null))
			return null;

		Object obj = map;
		for (String key : keys) {
			// Every segment except the last must resolve to a Map. A non-map logs a warning and
			// returns null; a missing value returns null without logging.
			if (!(obj instanceof Map)) {
				if (obj != null)
					Log.w("DSCC", "Error accessing " + key
							+ ": expecting a map, encountered a "
							+ obj.getClass() + ": " + obj);
				return null;
			}
			Map<String, Object> m = (Map) obj;
			obj = getListElement(m, key);
		}
		return obj;
	}

	public static String getString(Map<String, Object> map, String keyPath,
			String separator) {
		String ret;
		Object obj = getObject(map, keyPath, separator);
		// Non-string values come back through toString(), so the number 5 becomes "5".
		ret = obj == null ? null : (obj instanceof String ? (String) obj : obj
				.toString());
		return ret;
	}

	/**
	 * Set a value to a container object in this list. If a key has more than
	 * one value, you can specify an array subscript.
	 * <p>
	 * For example,<br>
	 * 
	 * <pre>
	 * {
	 * 	"mykey": ["value1", "value2", "value3"]
	 * }
	 * </pre>
	 * 
	 * In order to set the '<code>value2</code>' above, you should use the
	 * arrayNotation of "<code>mykey[1]</code>", which would access the second
	 * element of the array with key "<code>mykey</code>".
	 * <p>
	 * Another example,<br>
	 * 
	 * <pre>
	 * {
	 * 	"mykey": [["value1","value2","value3"],["a1","a2"]]
	 * }
	 * </pre>
	 * 
	 * In order to set '<code>a2</code>' in the above map, you should use the
	 * arrayNotation of "<code>mykey[1][1]</code>".
	 * 
	 * @param map
	 *            the map to set to
	 * @param arrayNotation
	 *            the array notation for the key
	 * @param value
	 *            the value to set
	 */
	public static void putObject(Map<String, Object> map, String arrayNotation,
			Object value) {
		if ((map == null) || (TextUtils.isEmpty(arrayNotation)))
			return;
		int p = arrayNotation.indexOf("[");
		// Without brackets this is a plain put that replaces any existing value.
		if (p < 0)
			// There is no left-bracket. Just a simple put().
			map.put(arrayNotation, value);
		else {
			String key = arrayNotation.substring(0, p);
			Object obj = getList(map, key, null);
			// Writes only into a list that already exists under the key; otherwise nothing
			// changes.
			if (obj == null)
				return;

			boolean ok = true;
			int lastIndex = 0;
			List lastList = null;
			Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
			Matcher matcher = pattern.matcher(arrayNotation);
			while (matcher.find()) {
				if (!(obj instanceof List)) {
					ok = false;
					Log.e("DSCC",
							"!!! Failed to set object at path (object not a list): "
									+ arrayNotation);
					break;
				}
				p = matcher.start();
				int p1 = p + 1;
				int p2 = matcher.end() - 1;
				String indexString = arrayNotation.substring(p1, p2);
				int index = TypeUtil.toInt(indexString, -1);

				// The last list and index visited are the slot that receives the value. With
				// "mykey[1][1]", the walk ends on the inner list at index 1.
				lastIndex = index;
				lastList = (List) obj;
				if ((index >= 0) && (index < lastList.size()))
					obj = lastList.get(index);
				else
					obj = null;

				// A missing or null element, including at the final index, stops the walk with
				// nothing changed. Only existing non-null elements can be replaced.
				if (obj == null) {
					ok = false;
					// No need to search anymore if we have null.
					// Note the object is unchanged.
					Log.e("DSCC",
							"!!! Failed to set object at path (index out of bounds): "
									+ arrayNotation);
					break;
				}
			}
			if (ok && (lastList != null)) {
				// Modify the object
				if ((lastIndex >= 0) && (lastIndex < lastList.size()))
					lastList.set(lastIndex, value);
				else if (lastIndex == lastList.size())
					lastList.add(value);
				else
					Log.e("DSCC",
							"!!! Failed to set object at path (index out of bounds): "
									+ arrayNotation);

			}
		}
	}

	/**
	 * Put an object to the map
	 * 
	 * @param map
	 * @param keyPath
	 *            the key path. Should be in the form of "a/b/c", and param
	 *            <code>separator</code> should be "/".
	 * @param value
	 * @param createIntermediateMaps
	 *            Whether or not to automatically create intermediate maps.
	 * @param separator
	 */
	public static void putObject(Map<String, Object> map, String keyPath,
			Object value, boolean createIntermediateMaps, String separator) {
		if ((map == null) || (keyPath == null))
			return;

		// A null separator, or one not present in keyPath, means a single-level put with bracket
		// notation.
		if (separator == null)
			putObject(map, keyPath, value);
		else {
			int p = keyPath.indexOf(separator);
			if (p < 0)
				putObject(map, keyPath, value);
			else {
				String[] keys = StringUtil.splitBySeparator(keyPath, separator);
				putObject(map, keys, value, createIntermediateMaps);
			}
		}
	}

	/**
	 * 
	 * @param map
	 * @param keys
	 *            the key hierarchy, e.g. <code>{"a", "b", "c"}</code> means
	 *            <code>{"a":{"b":"c"}}</code>.
	 * @param value
	 *            the value to be set to
	 * @param createIntermediateMaps
	 *            whether to create intermediate maps if the keyPath access not
	 *            found (i.e. returned null).
	 */
	public static void putObject(Map<String, Object> map, String[] keys,
			Object value, boolean createIntermediateMaps) {
		if ((map == null) || (keys == null) || (keys.length == 0))
			return;
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			boolean lastKey = (i == (keys.length - 1));
			if (lastKey)
				putObject(map, key, value);
			else {
				// Intermediate keys are looked up literally (null separator), so brackets are
				// honoured only in the last key.
				Object obj = getObject(map, key, null);
				Map<String, Object> m = obj instanceof Map ? (Map<String, Object>) obj
						: null;
				// A missing intermediate map is created only if createIntermediateMaps is true;
				// otherwise the put is abandoned silently. An existing non-map value is never
				// overwritten.
				if (obj == null)
					if (createIntermediateMaps) {
						// Create a sub map.
						m = new HashMap<String, Object>();
						map.put(key, m);
					} else
						return;
				else {
					if (m == null) {
						// The found object is not a map. Will not override
						// existing object.
						Log.e("DSCC",
								"!!! Failed to set object at path: "
										+ TextUtils.join("/", keys));
						return;
					}
				}
				// Get inside the sub map and continue.
				map = m;
			}

		}
	}
}
