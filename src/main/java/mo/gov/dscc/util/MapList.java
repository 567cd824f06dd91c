/*
 * A HashMap from string keys to lists, where add creates a key's list on first use. When
 * isListElementUnique is set, add skips an element that is already present by equals.
 */
package mo.gov.dscc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapList<T> extends HashMap<String, List<T>> {

	private static final long serialVersionUID = -4999660493126507992L;
	boolean isListElementUnique;

	public MapList(boolean isListElementUnique) {
		super();
		this.isListElementUnique = isListElementUnique;
	}

	public void add(String key, T obj) {
		if ((key == null) || (obj == null))
			return;
		List<T> list = get(key);
		if (list == null) {
			list = new ArrayList<T>();
			this.put(key, list);
		}
		if (isListElementUnique && (list.indexOf(obj) >= 0))
			return;
		list.add(obj);
	}

	public boolean isListElementUnique() {
		return isListElementUnique;
	}

	public boolean remove(String key, T obj) {
		if ((key == null) || (obj == null))
			return false;
		List<T> list = get(key);
		boolean succ = false;
		// Loops until no match remains, so duplicates added while uniqueness was off are all
		// removed; an emptied list stays under its key.
		if (list != null)
			while (list.remove(obj))
				// Remember to remove ALL matching objects
				succ = true;
		return succ;
	}

	public void setListElementUnique(boolean isListElementUnique) {
		this.isListElementUnique = isListElementUnique;
	}

}
