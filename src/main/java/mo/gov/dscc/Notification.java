package mo.gov.dscc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Notifications between screens as broadcasts: the name is the intent action and the user info
 * its extras, so a system action such as connectivity changes is observed the same way.
 */
public class Notification {

    public static void addObserver(Context ctx, BroadcastReceiver receiver, String name, boolean updateImmediately) {
        ctx.registerReceiver(receiver, new IntentFilter(name));
        if (updateImmediately) {
            receiver.onReceive(ctx, new Intent(name));
        }
    }

    public static void removeObserver(Context ctx, BroadcastReceiver receiver) {
        try {
            ctx.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public static void postNotification(String name, Bundle userInfo) {
        Context ctx = GeoGuide.getContext();
        Intent intent = new Intent(name).setPackage(ctx.getPackageName());
        if (userInfo != null) {
            intent.putExtras(userInfo);
        }
        ctx.sendBroadcast(intent);
    }
}
