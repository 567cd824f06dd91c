/*
 * Holds string-keyed values in a lazily created map and reports each put to observers registered
 * on its public kvo source. The will-change notice fires before the value is stored and the
 * did-change notice after. The typed getters return 0 or null when the key is absent or the value
 * can't be used.
 */
package mo.gov.dscc.util;

import java.util.HashMap;
import java.util.Map;

public class KvoMap {
	private Map<String, Object> map = null;
	public final KvoSource kvo = new KvoSource(this);

	public Object get(String key) {
		if (map == null)
			return null;
		else
			return map.get(key);
	}

	public <T> T get(String key, Class<T> cls) {
		if (cls == null)
			return null;
		Object obj = get(key);
		if (obj == null)
			return null;
		else if (cls.isInstance(obj))
			return (T) obj;
		else
			return null;
	}

	public double getDouble(String key) {
		double ret = 0;
		Object obj = get(key);
		if (obj != null) {
			if (obj instanceof Number)
				ret = ((Number) obj).doubleValue();
			else
				ret = TypeUtil.toDouble(obj, ret);
		}
		return ret;
	}

	public int getInt(String key) {
		int ret = 0;
		Object obj = get(key);
		if (obj != null) {
			if (obj instanceof Number)
				ret = ((Number) obj).intValue();
			else
				ret = TypeUtil.toInt(obj, ret);
		}
		return ret;
	}

	public String getString(String key) {
		Object obj = get(key);
		return obj == null ? null : obj.toString();
	}

	protected void lazyInit() {
		if (map == null)
			synchronized (this) {
				if (map == null)
					map = new HashMap<String, Object>();
			}
	}

	public void put(String key, Object value) {
		lazyInit();
		// The old value is read before storing so that both notices carry it; on the first put of
		// a key it is null.
		Object oldValue = get(key);
		kvo.willChangeValueForKey(key, oldValue, value);
		map.put(key, value);
		kvo.didChangeValueForKey(key, oldValue, value);
	}

	/**
	 * Removal sends no change notifications, unlike put.
	 */
	public void remove(String key) {
		if (map != null)
			map.remove(key);
	}
}
