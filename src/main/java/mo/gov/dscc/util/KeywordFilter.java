/*
 * Ranks list items against each whitespace-separated word of a query and returns the best-ranked
 * item for each key, sorted. Subclasses supply getKey to group items, getRank to score one item
 * for one keyword given its current best rank (lower is better), and compare to break ties. apply
 * runs a ranking pass and then a sorting pass.
 */
package mo.gov.dscc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Advanced filtering based on keywords. Used for smart filtering.
 * 
 * 
 * @param <T>
 *            Type of list items to be filtered
 * @param <Key>
 *            Type of key used for ranking
 */
public abstract class KeywordFilter<T, Key> {
	public abstract int compare(T obj1, T obj2);

	public abstract Key getKey(T obj);

	public abstract int getRank(T obj, int current, String keyword);

	public List<T> apply(List<T> list, String query) {
		// An empty query is treated like null, so the method returns null rather than an empty
		// list.
		if ((query != null) && (query.length() == 0))
			query = null;
		List<T> ret = null;
		if ((query == null) || (list == null) || (list.size() == 0))
			return null;
		else {
			// Rank stage
			final Map<Key, Integer> ranks = new HashMap<Key, Integer>();
			Map<Key, T> bag = new HashMap<Key, T>();

			String keywords[] = query.trim().split("\\s+");
			for (String kw : keywords) {
				for (T obj : list) {
					Key key = getKey(obj);
					if (key == null)
						continue;
					Integer rankObj = ranks.get(key);
					int currentRank = 0;
					// Unseen keys start at Integer.MAX_VALUE, so only a strictly lower result from
					// getRank records the item; an item that never improves on it is left out.
					if (rankObj == null)
						currentRank = Integer.MAX_VALUE;
					else
						currentRank = rankObj;
					int newRank = getRank(obj, currentRank, kw);
					if (newRank < currentRank) {
						ranks.put(key, newRank);
						bag.put(key, obj);
					}
				}
			}

			// Sort stage
			ret = new ArrayList<T>(bag.values());
			Collections.sort(ret, new Comparator<T>() {
				@Override
				public int compare(T obj1, T obj2) {
					Key key1 = getKey(obj1);
					Key key2 = getKey(obj2);
					int rank1 = ranks.get(key1);
					int rank2 = ranks.get(key2);
					int ret = 0;
					if (rank1 < rank2)
						ret = -1;
					else if (rank1 > rank2)
						ret = 1;
					else {
						ret = KeywordFilter.this.compare(obj1, obj2);
					}
					return ret;
				}
			});
		}

		return ret;
	}
}
