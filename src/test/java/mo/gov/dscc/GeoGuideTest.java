/*
 * Covers three app-wide services: preference-change broadcasts, the read-once shared-data handoff,
 * and the config and strings loaded from the shipped assets. The observer test registers a
 * receiver for PreferenceDidChange and changes the language. It expects exactly one broadcast,
 * carrying the key "lang".
 */
package mo.gov.dscc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoGuideTest {

    @Test
    public void preferenceChangeReachesObserverWithItsKey() {
        final List<String> keys = new ArrayList<String>();
        Notification.addObserver(GeoGuide.getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.add(intent.getAction() + ":" + intent.getStringExtra("key"));
            }
        }, "PreferenceDidChange", false);

        Settings.setLanguage(Config.LanguageEnglish);
        // The broadcast is delivered through the main looper; without idling it, `keys` would
        // still be empty at the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("PreferenceDidChange:lang"), keys);
    }

    @Test
    public void sharedDataIsReadOnce() {
        Object data = new Object();
        String key = GeoGuide.putSharedData(data);

        assertSame(data, GeoGuide.popSharedData(key));
        // `popSharedData` removes the entry, so a second read with the same key gives null.
        assertNull(GeoGuide.popSharedData(key));
    }

    @Test
    public void configAndStringsComeFromTheShippedAssets() {
        Settings.setLanguage(Config.LanguageEnglish);

        String mapServer = Config.getMapServer();
        // The map server points at the local test server on loopback, and the Macau map server is
        // a path below it.
        assertTrue(mapServer, mapServer.startsWith("http://127.0.0.1:"));
        assertTrue(Config.getMacauMapServer().startsWith(mapServer + "/"));
        assertEquals("OK", Strings.getString("common.ok"));
        assertEquals("OK", Strings.getGGString("common.ok").getValueEn());
        // An unknown key yields null rather than the key or an empty string.
        assertNull(Strings.getString("no.such.key"));
    }
}
