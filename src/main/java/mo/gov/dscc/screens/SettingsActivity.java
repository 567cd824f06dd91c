/*
 * Shows the app's preferences screen and reacts to app notifications. A preference change updates
 * its summary, reloads the screen for a new language, or trims the tile cache. Other notifications
 * clear the cache or record and act on aerial photo changes. onCreate inflates the preference XML,
 * fills in the summaries and the cache size, then registers four receivers that all feed
 * observeNotification; onDestroy unregisters the same four. The bRestartMap flag decides whether
 * leaving the screen relaunches MapActivity.
 */
package mo.gov.dscc.screens;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.StringUtil;

/**Preferences UI for GeoGuide.  This PreferenceActivity is built with
 * {@link android.preference
 * .PreferenceActivity#addPreferencesFromResource(int)}.
 * */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Set when an aerial photo setting changes and never cleared. It is read when the screen
	 * closes, either by back or by the force-quit notification.
	 */
	boolean bRestartMap = false;

	/**
	 * Each of the four receivers ignores a null intent and forwards the intent's action and extras
	 * to observeNotification, so the action name selects the branch.
	 */
	BroadcastReceiver offlineCacheShouldBeClearedNotificationObserver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent notif) {
			if (notif != null) {
				observeNotification(notif.getAction(), notif.getExtras());
			}
		}
	};

	BroadcastReceiver preferenceChangeNotificationObserver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent notif) {
			if (notif != null) {
				observeNotification(notif.getAction(), notif.getExtras());
			}
		}
	};

	BroadcastReceiver aerophotoShouldBeShowNotificationObserver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent notif) {

			if (notif != null) {
				observeNotification(notif.getAction(), notif.getExtras());
			}
		}
	};

	BroadcastReceiver aerophotoChangedNotificationObserver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent notif) {

			if (notif != null) {
				observeNotification(notif.getAction(), notif.getExtras());
			}
		}
	};

	private void clearTiles() {
		// The progress dialog is shown on the UI thread and dismissed in onPostExecute, which also
		// runs on the UI thread, after the background house-keep finishes.
		final ProgressDialog alertDialog = ProgressDialog
				.show(this, getResources().getString(
						R.string.common_appName), getResources().getString(
						R.string.common_cache_clear));
		AsyncTask<Void, Void, Void> pdf = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// Passes 0 where housekeepTiles passes the configured maximum cache size.
				GeoGuide.getTileStore().houseKeep(0);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				alertDialog.dismiss();
				updateCacheSize();
			}

		};

		pdf.execute();
	}

	private void housekeepTiles() {
		AsyncTask<Void, Void, Void> pdf = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// Runs off the UI thread with no progress dialog. The cache-size summary is
				// refreshed only after it finishes.
				GeoGuide.getTileStore().houseKeep(Settings.getMaxCacheSize());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				updateCacheSize();
			}

		};
		pdf.execute();
	}

	/**初始化 PreferenceSummary.
	 *=============== 遍歷設定功能
	 * */
	private void initPrefSummary(Preference p) {
		// Groups, including the root screen and any category, are walked recursively so that every
		// leaf preference gets its summary.
		if (p instanceof PreferenceGroup) {
			PreferenceGroup g = (PreferenceGroup) p;
			int n = g.getPreferenceCount();
			for (int i = 0; i < n; i++) {
				initPrefSummary(g.getPreference(i));
			}
		}
		else {
			updatePrefSummary(p);
		}
	}

	/**監控 NotificationKey 及檢查各個設定是否有改變.
	 * 
	 * @param notificationKey  設定的Key（識別是那個項目）
	 * @param userInfo  Bundle
	 * */
	void observeNotification(String notificationKey, Bundle userInfo) {

		if ("PreferenceDidChange".equals(notificationKey)) {

			if (userInfo != null) {

				// The changed preference key comes from the "key" extra. A missing bundle or key
				// ends the handling.
				String key = userInfo.getString("key");
				if (key != null) {
					Log.i("DSCC", "SettingsActivity: Preference " + key
							+ " did change");
					Preference pref = findPreference(key);

					// 改變語言
					if ("lang".equals(key)) {
						// Relaunching the same intent and then finishing rebuilds the screen, so
						// onCreate runs updateLocale again and reloads all titles and summaries.
						Intent intent = getIntent();
						startActivity(intent);
						finish();
					}
					else if (pref instanceof ListPreference) {
						ListPreference listPref = (ListPreference) pref;

						if ("currentCacheSize".equals(key)) {
							// The summary is recomputed from the tile store's total size rather
							// than taken from the list entry.
							long size = GeoGuide.getTileStore()
									.getTotalTileSize();
							pref.setSummary(StringUtil.formatSize(size));
						}
						else if ("offline_cache_size".equals(key)) {
							pref.setSummary(listPref.getEntry());
							// After a new limit is chosen, the cache is trimmed in the background
							// and the size summary is refreshed.
							housekeepTiles();
						}
						else {
							pref.setSummary(listPref.getEntry());
						}
					}
				}
			}
		}
		else if ("OfflineCacheShouldBeCleared".equals(notificationKey)) {
			clearTiles();
		}

		else if ("aeroPhotoChanged".equals(notificationKey)) {
			// 有更動設定值
			bRestartMap = true;
		}
		else if ("aeroPhotoForceQuitSetting".equals(notificationKey)) {
			Log.v("DSCC", notificationKey);
			// 結束此頁
			if (bRestartMap) {
				// When bRestartMap is set, MapActivity is brought back with clear-top and
				// single-top flags before this screen finishes. Otherwise the screen just closes.
				Intent i = new Intent(this, MapActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings.updateLocale(this);

		addPreferencesFromResource(R.xml.preferences);

		initPrefSummary(getPreferenceScreen());
		updateCacheSize();

		// The preferences XML must declare "appVersion", because its summary is set with no null
		// check.
		Preference pref = findPreference("appVersion");
		pref.setSummary(GeoGuide.getAppVersion());

		// Each receiver registered here must be removed in onDestroy using the same object.
		Notification.addObserver(this, preferenceChangeNotificationObserver,
				"PreferenceDidChange", false);
		Notification.addObserver(this, offlineCacheShouldBeClearedNotificationObserver,
				"OfflineCacheShouldBeCleared", false);
		Notification.addObserver(this, aerophotoShouldBeShowNotificationObserver,
				"aeroPhotoForceQuitSetting", false);
		Notification.addObserver(this, aerophotoChangedNotificationObserver,
				"aeroPhotoChanged", false);
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen first. The map relaunch then follows only when an aerial photo
		// setting changed.
		super.onBackPressed();

		// 結束此頁
		if (bRestartMap) {

			Intent i = new Intent(this, MapActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i("DSCC", this.getClass() + " onDestroy");

		Notification.removeObserver(this, preferenceChangeNotificationObserver);
		Notification.removeObserver(this, offlineCacheShouldBeClearedNotificationObserver);
		Notification.removeObserver(this, aerophotoShouldBeShowNotificationObserver);
		Notification.removeObserver(this, aerophotoChangedNotificationObserver);

	}

	private void updateCacheSize() {
		Preference pref = findPreference("currentCacheSize");
		// Skipped when the XML has no currentCacheSize preference. Otherwise the summary is the
		// tile store total formatted by StringUtil.
		if (!(pref == null)) {
			long size = GeoGuide.getTileStore().getTotalTileSize();
			pref.setSummary(StringUtil.formatSize(size));
		}
	}

	/**航照圖打開後，其他兩個選項強制也打開 (3個選項連動)
	 * @param b 勾選狀態
	 * */
	private void updateAeroCheckBox(boolean b) {

		CheckBoxPreference chk = (CheckBoxPreference) super.findPreference("aerophotoMapEnabled");
		chk.setChecked(b);
		CheckBoxPreference chk1 = (CheckBoxPreference) super.findPreference("aeroStreetMapEnabled");
		chk1.setChecked(b);
		CheckBoxPreference chk2 = (CheckBoxPreference) super.findPreference("aeroStreetNameMapEnabled");
		chk2.setChecked(b);

	}

	/**將 Preference 的 設定 及 註解 結合， 如有更動則動態修改 summary
	 * */
	private void updatePrefSummary(Preference p) {
		// A list preference shows the label of its chosen entry and a text preference shows its
		// current text. Other types keep the summary from the XML.
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}
	}

}
