/*
 * Keeps per-key observer lists for one object and calls those observers when a key changes; the
 * object itself is held only weakly. Observers go either into a strong MapList or, through
 * addWeakObserver, into a WeakMapList whose dead references are pruned during notification.
 * willChangeValueForKey and didChangeValueForKey both pass to notifyChange, with the prior flag
 * set or cleared; observers that did not ask for prior notices skip the first call.
 */
package mo.gov.dscc.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * For Key-Value Observing.
 * 
 * 
 */
public class KvoSource {
	WeakReference<Object> objectRef;

	public KvoSource(Object obj) {
		objectRef = new WeakReference<Object>(obj);
	}

	MapList<KvoObserver> observers;

	public synchronized KvoObserver addObserver(String key, KvoObserver o,
			boolean notifyPrior) {
		if (o == null)
			return null;
		else {
			MapList<KvoObserver> m = getObservers(true);
			m.add(key, o);
			// The notifyPrior flag is stored on the observer itself, so adding the same observer
			// under another key overwrites its setting for every key.
			o.setNotifyPrior(notifyPrior);
			return o;
		}
	}

	public synchronized KvoObserver addWeakObserver(String key, KvoObserver o,
			boolean notifyPrior) {
		if (o == null)
			return null;
		else {
			WeakMapList<KvoObserver> m = getWeakObservers(true);
			m.add(key, o);
			o.setNotifyPrior(notifyPrior);
			return o;
		}
	}

	public synchronized void didChangeValueForKey(String key, Object oldVal,
			Object newVal) {
		notifyChange(key, oldVal, newVal, false);
	}

	private synchronized MapList<KvoObserver> getObservers(boolean lazyInit) {
		if ((observers == null) && lazyInit)
			observers = new MapList<KvoObserver>(true);
		return observers;
	}

	WeakMapList<KvoObserver> weakObservers;

	private synchronized WeakMapList<KvoObserver> getWeakObservers(
			boolean lazyInit) {
		if ((weakObservers == null) && lazyInit)
			weakObservers = new WeakMapList<KvoObserver>(true);
		return weakObservers;
	}

	private void notifyChange(String key, Object oldVal, Object newVal,
			boolean isPrior) {
		Object obj = objectRef == null ? null : objectRef.get();
		// Once the observed object has been collected, nothing is notified.
		if (obj == null)
			return;
		int successCnt = 0, failureCnt = 0;
		
		MapList<KvoObserver> m1 = getObservers(false);
		if (m1 != null) {
			List<KvoObserver> l = m1.get(key);
			if (l != null)
				for (KvoObserver o : new ArrayList<KvoObserver>(l)) {
					if (isPrior && !o.isNotifyPrior())
						continue;
					try {
						o.onChange(obj, key, oldVal, newVal, isPrior);
						successCnt++;
					} catch (Exception e) {
						e.printStackTrace();
						failureCnt++;
					}
				}
		}

		WeakMapList<KvoObserver> m2 = getWeakObservers(false);
		if (m2 != null) {
			List<WeakReference<KvoObserver>> l = m2.get(key);
			if (l != null) {
				// The weak list is walked with its own iterator so that cleared references can be
				// removed in place.
				Iterator<WeakReference<KvoObserver>> itr = l.iterator();
				while (itr.hasNext()) {
					WeakReference<KvoObserver> wo = itr.next();
					if (wo == null) {
						itr.remove();
						continue;
					}
					KvoObserver o = wo.get();
					if (o == null) {
						itr.remove();
						continue;
					}

					if (isPrior && !o.isNotifyPrior())
						continue;
					try {
						o.onChange(obj, key, oldVal, newVal, isPrior);
						successCnt++;
					} catch (Exception e) {
						e.printStackTrace();
						failureCnt++;
					}
				}
			}
		}
		if ((successCnt + failureCnt) > 0) {
			String buf = KvoSource.class.getSimpleName() + " notified " + (successCnt + failureCnt) +
					" observers, " + failureCnt + " failed, for " +
					(isPrior ? "prior " : "") + "change on keypath " + key;
			
			Log.i("DSCC", buf);
		}
	}

	/**
	 * Asks both the strong list and the weak list to drop the observer for this key.
	 */
	public synchronized void removeObserver(String key, KvoObserver o) {
		MapList<KvoObserver> m1 = getObservers(false);
		if (m1 != null)
			m1.remove(key, o);
		WeakMapList<KvoObserver> m2 = getWeakObservers(false);
		if (m2 != null)
			m2.remove(key, o);
	}

	public synchronized void willChangeValueForKey(String key, Object oldVal,
			Object newVal) {
		notifyChange(key, oldVal, newVal, true);
	}
}
