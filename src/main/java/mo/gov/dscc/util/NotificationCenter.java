/*
 * A process-wide publish/subscribe hub. Observers register under a notification name and are held
 * only by weak references. postNotification calls observeNotification on each live observer for
 * that name, passing the sender and a data object. Android broadcasts can be bridged in: a
 * forwarding BroadcastReceiver, registered per action, reposts each received Intent as a
 * notification of the same name, with the receiving Context as sender. Both maps are guarded by
 * the instance monitor, since every public method is synchronized, and the removal and posting
 * paths drop a name's key once its list is empty.
 */
package mo.gov.dscc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationCenter
{
    /**
     * Volatile so the double-checked lazy creation below publishes a fully constructed instance to
     * other threads.
     */
    private static volatile NotificationCenter defaultNotificationCenter;

    public static NotificationCenter getDefaultNotificationCenter()
    {
        // The first, unlocked check avoids taking the lock once the instance exists; the second
        // check inside the lock stops two racing threads from each building one.
        if (defaultNotificationCenter == null) {
            synchronized (NotificationCenter.class) {
                if (defaultNotificationCenter == null) {
                    defaultNotificationCenter = new NotificationCenter();
                }
            }
        }
        return defaultNotificationCenter;
    }

    public static interface NotificationObserver
    {
        /**
         * Called on the posting thread while the center's lock is held; postNotification ignores
         * the boolean result.
         */
        public boolean observeNotification(String name, Object sender, Object data);
    }

    /**
     * Holds at most one forwarder per broadcast action, because registerBroadcastForward
     * unregisters any existing one first.
     */
    protected Map<String, BroadcastForwarder> broadcastReceivers = new HashMap<String, BroadcastForwarder>();
    /**
     * Lists hold weak references only, so an observer that nothing else keeps reachable is
     * collected and silently stops receiving notifications; callers must keep their own strong
     * reference.
     */
    protected Map<String, List<WeakReference<NotificationObserver>>> observers = new HashMap<String, List<WeakReference<NotificationObserver>>>();

    public synchronized void addObserver(String notificationName, NotificationObserver observer)
    {
        if (observer != null) {
            List<WeakReference<NotificationObserver>> l = observers.get(notificationName);

            // A new weak reference is appended only when ListUtil.weakReferenceListHasInstance
            // reports false. The list is created and stored on that first add, so this path never
            // leaves a name mapped to an empty list.
            if (!ListUtil.weakReferenceListHasInstance(l, observer)) {
                if (l == null) {
                    l = new LinkedList<WeakReference<NotificationObserver>>();
                    observers.put(notificationName, l);
                }
                l.add(new WeakReference<NotificationObserver>(observer));
            }
        }
    }

    public synchronized boolean hasObserver(String notificationName, NotificationObserver observer)
    {
        boolean result;

        // addObserver never registers a null observer, so this answers false without a lookup.
        if (observer == null) {
            result = false;
        } else {
            List<WeakReference<NotificationObserver>> l = observers.get(notificationName);
            result = ListUtil.weakReferenceListHasInstance(l, observer);
        }
        return result;
    }

    public synchronized void postNotification(String notificationName, Object source, Object info)
    {
        if (observers != null) {
            List<WeakReference<NotificationObserver>> l = observers.get(notificationName);
            // Posting to a name with no list, or an empty one, does nothing except drop the empty
            // list's key.
            if (l == null || l.size() == 0) {
                if (observers.containsKey(notificationName)) {
                    observers.remove(notificationName);
                }
                return;
            }

            // Iterates a snapshot so observers can add or remove registrations from inside their
            // callback without disturbing the loop; the lock is reentrant on this thread. Stale
            // references are still pruned from the live list l.
            Iterator<WeakReference<NotificationObserver>> itr = new LinkedList<WeakReference<NotificationObserver>>(l).iterator();
            WeakReference<NotificationObserver> ref;
            NotificationObserver o;
            while (itr.hasNext()) {
                ref = itr.next();
                if (ref == null) {
                    l.remove(ref);
                    continue;
                }
                o = ref.get();
                // The referent was collected, so its stale reference is removed from the live list
                // instead of being called.
                if (o == null) {
                    l.remove(ref);
                    continue;
                }
                o.observeNotification(notificationName, source, info);
            }

            // The key is dropped only if the map still points at this same list. A callback may
            // have removed the key and then re-added an observer under a fresh list, and that list
            // must survive.
            if (l.size() == 0 && observers.get(notificationName) == l) {
                observers.remove(notificationName);
            }
        }
    }

    public synchronized void registerBroadcastForward(Context context, String broadcastEvent)
    {
        if (context != null) {
            // Replacing an earlier forwarder for the same action unregisters it first, so the
            // Context never holds two receivers posting duplicates.
            unregisterBroadcastForward(broadcastEvent);
            BroadcastForwarder forwarder = new BroadcastForwarder(context, broadcastEvent);
            broadcastReceivers.put(broadcastEvent, forwarder);
            context.registerReceiver(forwarder, new IntentFilter(broadcastEvent));
        }
    }

    public synchronized void removeObserver(NotificationObserver observer)
    {
        Map.Entry<String, List<WeakReference<NotificationObserver>>> e;
        List<WeakReference<NotificationObserver>> l;

        WeakReference<NotificationObserver> o;

        Iterator<Map.Entry<String, List<WeakReference<NotificationObserver>>>> esItr = observers.entrySet().iterator();
        while (esItr.hasNext())
        {
            e = esItr.next();
            l = e.getValue();
            if (l == null) {
                esItr.remove();
                continue;
            }
            Iterator<WeakReference<NotificationObserver>> itr = l.iterator();
            while (itr.hasNext())
            {
                o = itr.next();
                // Matches the referent by identity; null list entries are discarded on the way,
                // and a list left empty has its whole key removed.
                if (o == null || o.get() == observer) {
                    itr.remove();
                    continue;
                }
            }
            if (l.size() == 0) {
                esItr.remove();
            }
        }
    }

    public synchronized void removeObserver(String notificationName, NotificationObserver observer)
    {
        List<WeakReference<NotificationObserver>> l = observers.get(notificationName);

        if (l != null) {
            Iterator<WeakReference<NotificationObserver>> itr = l.iterator();
            WeakReference<NotificationObserver> o;
            while (itr.hasNext())
            {
                o = itr.next();
                if (o == null || o.get() == observer) {
                    itr.remove();
                    continue;
                }
            }
            if (l.size() == 0) {
                observers.remove(notificationName);
            }
        } else {
            // A name mapped to null is cleared as well.
            observers.remove(notificationName);
        }
    }

    /**
     * Drops null list elements, and any key whose list is null or ends up empty.
     */
    public synchronized void trim()
    {
        Map.Entry<String, List<WeakReference<NotificationObserver>>> e;
        List<WeakReference<NotificationObserver>> l;

        WeakReference<NotificationObserver> o;

        Iterator<Map.Entry<String, List<WeakReference<NotificationObserver>>>> esItr = observers.entrySet().iterator();
        while (esItr.hasNext())
        {
            e = esItr.next();
            l = e.getValue();
            if (l == null) {
                esItr.remove();
                continue;
            }
            Iterator<WeakReference<NotificationObserver>> itr = l.iterator();
            while (itr.hasNext())
            {
                o = itr.next();
                if (o == null) {
                    itr.remove();
                }
            }
            if (l.size() == 0) {
                esItr.remove();
            }
        }
    }

    public synchronized void unregisterBroadcastForward(String broadcastEvent)
    {
        BroadcastForwarder f = broadcastReceivers.get(broadcastEvent);
        if (f != null) {
            f.unregister();
            broadcastReceivers.remove(broadcastEvent);
        }
    }

    private class BroadcastForwarder extends BroadcastReceiver
    {
        public BroadcastForwarder(Context context, String notificationName)
        {
            super();
            // Held weakly so the forwarder does not keep the Context alive; as a result,
            // unregister can detach the receiver only while that Context still exists.
            this.context = new WeakReference<Context>(context);
            this.notificationName = notificationName;
        }

        protected WeakReference<Context> context;
        protected String notificationName;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reposts on whichever thread delivers the broadcast, under the name given at
            // construction, with the receiving Context as sender and the Intent as data.
            postNotification(this.notificationName, context, intent);
        }

        public void unregister()
        {
            if (this.context != null) {
                Context ctx = this.context.get();
                if (ctx != null) {
                    ctx.unregisterReceiver(this);
                }
            }

        }
    }
}
