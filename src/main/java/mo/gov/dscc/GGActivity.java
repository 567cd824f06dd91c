/*
 * Base activity that keeps one broadcast receiver per notification name, registered through
 * Notification, and routes each received broadcast's action and extras to observeNotification for
 * subclasses to handle. On creation it subscribes to PreferenceDidChange and updates the locale,
 * and on destruction it drops all its receivers.
 */
package mo.gov.dscc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import mo.gov.dscc.util.Log;

@SuppressLint("Registered")
public class GGActivity extends Activity {

    /**
     * Null intents are ignored.
     */
    class NotificationObserver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent notif) {
            if (notif != null) {
                observeNotification(notif.getAction(), notif.getExtras());
            }
        }
    }

    /**
     * Keyed by notification name; observe unregisters any existing receiver first, so a name never
     * has two.
     */
    Map<String, BroadcastReceiver> observers = new HashMap<String, BroadcastReceiver>();

    public void observe(String notificationName, boolean updateImmediately) {
        unobserve(notificationName);

        NotificationObserver observer = new NotificationObserver();
        Notification.addObserver(this, observer, notificationName, updateImmediately);
        observers.put(notificationName, observer);
    }

    /**
     * Does nothing here; subclasses override it to react.
     */
    public void observeNotification(String notificationKey, Bundle userInfo) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        observe("PreferenceDidChange", false);
        Settings.updateLocale(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("DSCC", String.valueOf(this.getClass()) + " onDestroy");
        unobserveAll();
    }

    public void unobserve(String notificationName) {
        if (observers.containsKey(notificationName)) {
            Notification.removeObserver(this, observers.get(notificationName));
            observers.remove(notificationName);
        }
    }

    public void unobserveAll() {
        // Keys are copied first because unobserve removes entries, which would break iteration
        // over the live key set.
        String[] keys = observers.keySet().toArray(new String[0]);
        for (String key : keys) {
            unobserve(key);
        }
    }

}
