/*
 * Shows the offline maps held by the shared GGOfflineMapStore as a list, with a switch row on top
 * and a loading row at the bottom, and lets the user download, pause, update, delete or activate a
 * map. viewDidLoad registers two KVO observers on the store, builds the rows, then loads maps from
 * bundled assets when the store is empty and from the network when connected; every later store
 * change rebuilds the rows through makeItems. Row clicks and cell action buttons both lead to
 * offlineMapCellDidClickActionButton, which offers actions that depend on the version's download
 * state. Flipping the switch saves the setting and reopens the map screen, but turning it on first
 * needs an active map that is fully downloaded. onDestroy removes the observers.
 */
package mo.gov.dscc.offlineMap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.ModalOperationDialogUtil;
import mo.gov.dscc.util.Network;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;

public class OfflineMapListActivity extends GGListActivity implements OfflineMapCell.OfflineMapCellDelegate {

	//--------------------------------------------------
	// Fields
	//--------------------------------------------------

	public final static int ROW_CONTROLS = 0;

	public final static int ROW_OFFLINE_MAP = 1;

	public final static int ROW_LOADING = 2;

	/**
	 * Rebuilds the rows whenever the store's offlineMaps key changes; makeItems moves to the main
	 * thread itself, so this callback needs no thread handling.
	 */
	KvoObserver kvoOnOfflineMaps = new KvoObserver() {

		@Override
		public void onChange(Object obj, String keyPath, Object oldObj, Object newObj, boolean isPrior) {
			makeItems();
		}

	};

	/**
	 * Rebuilds the rows when the store's loading flag flips, so the loading row appears or
	 * disappears.
	 */
	KvoObserver kvoOnOfflineMapsLoading = new KvoObserver() {

		@Override
		public void onChange(Object obj, String keyPath, Object oldObj, Object newObj, boolean isPrior) {
			makeItems();
		}

	};

	/**
	 * The switch row and loading row are single instances reused on every rebuild; only map rows
	 * are allocated each time.
	 */
	private GGListItem rowControlsItem = new GGListItem(ROW_CONTROLS);

	private GGListItem rowLoadingItem = new GGListItem(ROW_LOADING);

	//--------------------------------------------------
	// Overridden Implementations
	//--------------------------------------------------

	@Override
	public View getRowView(int position, View v, ViewGroup parent) {

		// An out-of-range position or an unset list gives no view.
		if (items == null || position >= items.size()) {
			return null;
		}

		GGListItem item = items.get(position);

		if (item.getViewType() == ROW_CONTROLS) {

			RelativeLayout layout = null;

			if (v instanceof RelativeLayout) {
				layout = (RelativeLayout)v;
			}

			// Only a freshly inflated switch row reads its checked state from Settings and gets
			// the click listener; a recycled row keeps what it was given when it was first
			// inflated.
			if (v == null) {

				layout = (RelativeLayout)UIUtil.inflate(this, R.layout.offline_map_switch_row);

				CheckBox cb = UIUtil.findViewById(layout, R.id.offlineMapSwitch, CheckBox.class);
				if (cb != null) {
					cb.setChecked(Settings.isOfflineMapEnabled());
				}

				UIUtil.setOnClickListener(layout, R.id.offlineMapSwitch, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						onOfflineMapSwitched(cb);
					}

				});

			}

			return layout;

		} else if (item.getViewType() == ROW_LOADING) {

			RelativeLayout layout = null;

			if (v instanceof RelativeLayout) {
				layout = (RelativeLayout)v;
			}

			if (v == null) {

				layout = (RelativeLayout)UIUtil.inflate(this, R.layout.row_loading);

			}

			return layout;

		} else {

			OfflineMapCell cell = null;

			// A recycled view is reused only if it is already an OfflineMapCell, and it is always
			// rebound to this row's map and to this activity as delegate.
			if (v instanceof OfflineMapCell) {
				cell = (OfflineMapCell)v;
			}

			if (cell == null) {
				cell = (OfflineMapCell)UIUtil.inflate(this, R.layout.offline_map_row);
			}

			GGOfflineMap om = (GGOfflineMap)item.getData();

			cell.setOfflineMap(om);
			cell.setDelegate(this);

			return cell;

		}

	}

	@Override
	public int getRowViewTypeCount() {
		// Matches the three row kinds ROW_CONTROLS, ROW_OFFLINE_MAP and ROW_LOADING, so recycled
		// views come back for the right kind of row.
		return 3;
	}

	private void makeItems() {

		// Builds a fresh row list from the store on the main thread. For example, two maps while
		// loading give [controls, map, map, loading]; no maps while not loading give an empty
		// list, so the switch row shows only when at least one map exists.
		ThreadUtil.runOrPostOnMainThread(new Runnable() {

			@Override
			public void run() {

				GGOfflineMapStore store = GGOfflineMapStore.defaultStore();

				boolean isLoading = store.isOfflineMapsLoading();

				ArrayList<GGListItem> items = new ArrayList<GGListItem>();

				List<GGOfflineMap> maps = store.getOfflineMaps();

				if (maps != null) {

					for (GGOfflineMap om : maps) {

						GGListItem item = new GGListItem(ROW_OFFLINE_MAP);
						item.setData(om);
						item.setEnabled(true);

						items.add(item);

					}

				}

				if (items.size() > 0) {
					items.add(0, rowControlsItem);
				}

				if (isLoading) {
					items.add(rowLoadingItem);
				}

				setItems(items);

			}

		});

	}

	@Override
	public void offlineMapCellDidClickActionButton(OfflineMapCell cell) {

		if (cell == null) {
			return;
		}

		final GGOfflineMap map = cell.getOfflineMap();
		final GGOfflineMapVersion mapVersion = cell.getOfflineMapVersion();

		// Labels and Runnables are added in pairs, so the index the dialog reports picks the
		// matching action; any new option must be added to both lists in the same order.
		final ArrayList<Runnable> actions = new ArrayList<Runnable>();

		final ArrayList<String> items = new ArrayList<String>();

		// A cell without a version gets no menu.
		if (mapVersion != null) {

			// A paused version offers an update when the map is not the latest, otherwise a resume
			// while progress is below 1.0, and a delete once any data exists. For example, a
			// latest map paused at 0.4 offers resume and delete, and one at 1.0 offers only
			// delete. Any other status offers only pause.
			if (mapVersion.getDownloadStatus() == GGOfflineMapVersion.DownloadStatus.Paused) {

				if (!map.isLatest()) {

					items.add(Strings.getString("msg.updateMapData"));
					actions.add(new Runnable() {

						@Override
						public void run() {

							// The map is switched to its latest version before that version's
							// download starts; old versions are then cleared on a separate thread
							// so file deletion stays off the UI thread.
							map.updateToLatest();
							map.getCurrentVersion().startDownload();

							new Thread() {

								@Override
								public void run() {
									map.clearOldVersions();
								}

							}.start();

						}

					});

				} else {

					if (mapVersion.getDownloadProgress() < 1.0f) {

						items.add(Strings.getString("msg.startDownload"));
						actions.add(new Runnable() {

							@Override
							public void run() {
								mapVersion.startDownload();
							}

						});

					}

				}

				if (mapVersion.getDownloadProgress() > 0.0f) {

					items.add(Strings.getString("msg.deleteMapData"));
					actions.add(new Runnable() {

						@Override
						public void run() {

							// show modal operation and delete data

							new ModalOperationDialogUtil(OfflineMapListActivity.this, Strings.getString("common.appName"), Strings
								.getString("msg.deletingMapData")) {

								@Override
								public void beforeStart() {

									// If the map being deleted is the active one, offline mode is
									// turned off and the switch unchecked before the data is
									// removed, so offline mode is not left on with its data gone.
									String aom = Settings.getActiveOfflineMap();
									if (TextUtils.equals(map.getIdentifier(), aom)) {

										Settings.setOfflineMapEnabled(false);
										Settings.setActiveOfflineMap(null);

										CheckBox cb = UIUtil.findViewById(OfflineMapListActivity.this, R.id.offlineMapSwitch, CheckBox.class);
										if (cb != null) {
											cb.setChecked(false);
										}

									}

								}

								@Override
								public void doInBackground() {
									mapVersion.deleteData();
								}

								@Override
								public void onError(Exception ex) {
									// A failed delete offers the user a retry or a cancel.
									showRetry(Strings.getString("msg.deleteMapDataFailed"), Strings.getString("common.retry"), Strings
										.getString("common.cancel"));
								}

								// A successful delete needs no step here; the store's observers
								// refresh the rows.
								@Override
								public void onSuccess() {

								}

							}.show();

						}

					});

				}

			} else {

				items.add(Strings.getString("msg.pauseDownload"));
				actions.add(new Runnable() {

					@Override
					public void run() {
						mapVersion.pauseDownload();
					}

				});

			}

			// The dialog lists the labels in order, with a cancel button that does nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Strings.getString("common.appName"));
			builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					actions.get(which).run();
				}

			});
			builder.setNegativeButton(Strings.getString("common.cancel"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			});

			AlertDialog dialog = builder.create();
			dialog.show();

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.offline_map_list);

		ListView lv = (ListView)findViewById(android.R.id.list);
		applyStandardProperties(lv);

		UIUtil.setOnClickListener(this, R.id.dismissButton, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dismiss button notifies listeners before closing the screen.
				Notification.postNotification("aeroPhotoForceQuitSetting", null);
				finish();
			}

		});

		// Registers the store observers; onDestroy removes them again.
		viewDidLoad();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
		// Removes both observers added in viewDidLoad, so the store holds no reference to the
		// destroyed activity.
		store.kvo.removeObserver("offlineMaps", kvoOnOfflineMaps);
		store.kvo.removeObserver("offlineMapsLoading", kvoOnOfflineMapsLoading);

	}

	@Override
	public void onItemClick(View v, int position, GGListItem item) {

		super.onItemClick(v, position, item);

		Object data = item.getData();
		if (data instanceof GGOfflineMap) {

			GGOfflineMap map = (GGOfflineMap)data;
			GGOfflineMapVersion ver = map.getCurrentVersion();

			if (ver != null) {

				// An incomplete version that is not downloading opens the same menu as the action
				// button; if the clicked view is not an OfflineMapCell, null is passed and no menu
				// appears. A complete version becomes the active map without enabling offline
				// mode.
				if (ver.getDownloadProgress() < 1.0f) {

					if (ver.getDownloadStatus() != GGOfflineMapVersion.DownloadStatus.Downloading) {
						offlineMapCellDidClickActionButton(v instanceof OfflineMapCell ? (OfflineMapCell)v : null);
					}

				} else {
					Settings.setActiveOfflineMap(map.getIdentifier());
				}

			}

		}

	}

	protected void onOfflineMapSwitched(CheckBox cb) {

		boolean on = cb.isChecked();

		if (on) {

			String aom = Settings.getActiveOfflineMap();

			// Each failed check when turning on unchecks the box and returns before Settings is
			// touched.
			if (aom == null || aom.isEmpty()) {

				String title = Strings.getString("common.appName");
				String msg = Strings.getString("msg.noOfflineMapSelected");
				String ok = Strings.getString("common.ok");
				UIUtil.prompt(this, title, msg, ok, null, null, null);

				cb.setChecked(false);
				return;

			}

			GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
			GGOfflineMap map = store.getOfflineMap(aom);
			GGOfflineMapVersion ver = (map == null ? null : map.getCurrentVersion());

			// If the active map is gone from the store or has no current version, the rows are
			// rebuilt and the switch reverts.
			if (ver == null) {

				makeItems();
				cb.setChecked(false);
				return;

			}

			if (ver.getDownloadProgress() < 1.0f) {

				String title = Strings.getString("common.appName");
				String msg = Strings.getString("msg.offlineMapDownloadNotFinishedYet");
				String ok = Strings.getString("common.ok");
				UIUtil.prompt(this, title, msg, ok, null, null, null);

				cb.setChecked(false);
				return;

			}

		}

		// Reached when turning the switch off, or when turning it on with a fully downloaded
		// active map. CLEAR_TOP together with SINGLE_TOP brings an existing MapActivity to the
		// front instead of stacking a new one.
		Settings.setOfflineMapEnabled(on);
		Notification.postNotification("aeroPhotoChanged", null);

		Intent i = new Intent(this, MapActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();

	}

	@Override
	public void viewDidLoad() {

		super.viewDidLoad();

		GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
		store.kvo.addObserver("offlineMaps", kvoOnOfflineMaps, false);
		store.kvo.addObserver("offlineMapsLoading", kvoOnOfflineMapsLoading, false);

		// Rows are built from what the store already holds; loads started below refresh them later
		// through the observers.
		makeItems();

		List<GGOfflineMap> list = store.getOfflineMaps();

		// Bundled maps fill an empty store, so the list has content even offline.
		if (list == null || list.size() == 0) {
			store.loadOfflineMapsFromAsset();
		}

		if (Network.isConnected()) {
			store.loadOfflineMaps();
		}

	}

}
