/*
 * Static helpers for lists: picking a random element using a shared, lazily created Random, and
 * testing membership by reference identity in plain lists or weak-reference lists.
 */
package mo.gov.dscc.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ListUtil {
	private static Random randomGenerator;

	/**
	 * Return a randomly chosen item in the list, or null if the list is empty.
	 * 
	 * @param list
	 * @return
	 */
	public static <T> T anyItem(List<T> list) {
		T ret;
		if ((list == null) || (list.size() == 0))
			ret = null;
		else {
			int index = getRandomGenerator().nextInt(list.size());
			ret = list.get(index);
		}
		return ret;
	}

	public static Random getRandomGenerator() {
		if (randomGenerator == null)
			randomGenerator = new Random();
		return randomGenerator;
	}

	public static <T> boolean hasInstance(List<T> list, T obj) {
		boolean ret = false;
		if (list != null) {
			for (T o : list) {
				// Uses == rather than equals, so an equal but distinct object is not found.
				if (o == obj) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public static <T> boolean weakReferenceListHasInstance(List<WeakReference<T>> list, T obj) {
		boolean ret = false;
		if (list != null) {
			for (WeakReference<T> o : list) {
				// Null entries are skipped; searching for null matches any cleared reference.
				if ((o != null) && (o.get() == obj)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

}
