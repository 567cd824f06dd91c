/*
 * Shows the preference screen from R.xml.preferences at the given root key. Each leaf preference
 * shows its current value as its summary, and a separate preference shows the tile cache size. Two
 * BroadcastReceivers are registered through Notification in onCreatePreferences and removed in
 * onDestroy, and both pass what they receive to observeNotification. "PreferenceDidChange"
 * refreshes the changed preference's summary, hands language changes to the delegate, and trims
 * the tile cache when its limit changes. "OfflineCacheShouldBeCleared" clears tiles only on the
 * offline-cache subscreen. Each HouseKeepTask gets a callback that refreshes the cache-size
 * summary.
 */
package mo.gov.dscc.screens;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.task.HouseKeepTask;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.StringUtil;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String FRAGMENT_TAG = "GeoGuideSettings";
    /**
     * May be null. Only a "lang" change uses it, and that call checks for null first.
     */
    private SettingsFragmentDelegate delegate;


    public interface SettingsFragmentDelegate {
        public void onLangChanged();
    }


    /**
     * Set in a field initializer, as is the receiver declared further down, so both exist before
     * onCreatePreferences registers them.
     */
    private BroadcastReceiver offlineCacheShouldBeClearedNotificationObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            observeNotification(intent.getAction(), intent.getExtras());
        }
    };

    private void clearTiles() {
        // The progress dialog stays up until the task calls back. The task gets a limit of 0L,
        // where houseKeepTiles passes the configured maximum.
        ProgressDialog dialog = ProgressDialog.show(getContext(), getResources().getString(R.string.common_appName), getResources().getString(R.string.common_cache_clear));
        new HouseKeepTask(0L, () -> {
            dialog.dismiss();
            updateCacheSize();
        }).execute();
    }


    /**
     * The key of the screen this fragment was opened at. It differs for each subscreen root.
     */
    public String getRootKey() {
        return getPreferenceScreen().getKey();
    }

    private void houseKeepTiles() {
        new HouseKeepTask(Settings.getMaxCacheSize(), () -> updateCacheSize()).execute();
    }

    /**
     * Walks the tree depth-first. For example, screen → category → ListPreference: the two groups
     * are descended into, and only the leaf gets a summary.
     */
    private void initPrefSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            int count = pGrp.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                initPrefSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    void observeNotification(String name, Bundle data) {

        if ("PreferenceDidChange".equals(name)) {
            // A broadcast without extras or without a key is ignored.
            if (data == null) {
                return;
            }
            final String key = data.getString("key");
            if (key == null) {
                return;
            }
            Log.i("DSCC", "SettingsActivity: Preference " + key + " did change");

            // findPreference returns null when the key is not on this screen. The instanceof check
            // then fails, so nothing is updated.
            Preference p = findPreference(key);
            // Checked by key before type, so the language preference's summary is not refreshed
            // here.
            if ("lang".equals(key)) {
                if (delegate != null) {
                    delegate.onLangChanged();
                }
            } else if (p instanceof ListPreference) {
                ListPreference lp = (ListPreference) p;
                // Shows the formatted total tile size instead of the list entry.
                if ("currentCacheSize".equals(key)) {
                    p.setSummary(StringUtil.formatSize(GeoGuide.getTileStore().getTotalTileSize()));
                } else if ("offline_cache_size".equals(key)) {
                    p.setSummary(lp.getEntry());
                    // After the summary is updated, tiles are trimmed against
                    // Settings.getMaxCacheSize().
                    houseKeepTiles();
                } else {
                    p.setSummary(lp.getEntry());
                }
            }
        } else if ("OfflineCacheShouldBeCleared".equals(name)) {
            // Only the instance rooted at the offline cache screen clears tiles. Any other
            // instance receiving the broadcast just logs.
            if ("offlineCacheScreen".equals(getRootKey())) {
                clearTiles();
            } else {
                Log.i("DSCC", "Skipped clear cache");
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the Preferences from the XML file
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Summaries and cache size are filled in before the observers are added.
        initPrefSummary(getPreferenceScreen());
        updateCacheSize();

        Context context = getContext();
        Notification.addObserver(context, preferenceChangeNotificationObserver, "PreferenceDidChange", false);
        Notification.addObserver(context, offlineCacheShouldBeClearedNotificationObserver, "OfflineCacheShouldBeCleared", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        // Matches the two registrations in onCreatePreferences.
        Notification.removeObserver(context, preferenceChangeNotificationObserver);
        Notification.removeObserver(context, offlineCacheShouldBeClearedNotificationObserver);
    }

    private BroadcastReceiver preferenceChangeNotificationObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            observeNotification(intent.getAction(), intent.getExtras());
        }
    };

    public void setDelegate(SettingsFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    private void updateCacheSize() {
        Preference p = findPreference("currentCacheSize");
        // Null when the current screen has no "currentCacheSize" preference, for example on
        // another subscreen.
        if (p != null) {
            p.setSummary(StringUtil.formatSize(GeoGuide.getTileStore().getTotalTileSize()));
        }
    }

    private void updatePrefSummary(Preference p) {
        if (p == null) {
            return;
        }
        // "appVersion" is handled by key before the type checks, so it always shows the app
        // version.
        if ("appVersion".equals(p.getKey())) {
            p.setSummary(GeoGuide.getAppVersion());
        } else if (p instanceof ListPreference) {
            ListPreference lp = (ListPreference) p;
            p.setSummary(lp.getEntry());
        } else if (p instanceof EditTextPreference) {
            p.setSummary(((EditTextPreference) p).getText());
        }
    }
}
