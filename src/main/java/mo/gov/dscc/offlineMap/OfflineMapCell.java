/*
 * Shows one offline map as a list row: the title, date and version of its current version (or that
 * version's error message), a checkmark when it is the active map in Settings, and a progress
 * disc. The cell observes the map for changes to its current and latest versions, and observes the
 * current version for changes to download progress, status and error. When the current version
 * changes, the cell moves the version observers to the new version. All version-related UI updates
 * are posted to the main thread. The action button is forwarded to a weakly held delegate.
 */
package mo.gov.dscc.offlineMap;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.util.DateUtil;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;
import mo.gov.dscc.view.progress.ProgressDiscView;

public class OfflineMapCell extends RelativeLayout {
	
	public interface OfflineMapCellDelegate {
		void offlineMapCellDidClickActionButton(OfflineMapCell cell);
	}
	
	GGOfflineMap offlineMap;
	GGOfflineMapVersion offlineMapVersion;
	ProgressDiscView progressView;
	WeakReference<OfflineMapCellDelegate> delegate;

	/**
	 * The observers are kept as fields so the same instances can be passed to removeObserver when
	 * the cell is rebound.
	 */
	KvoObserver kvoOnActiveOfflineMap = new KvoObserver() {
		@Override
		public void onChange(Object object, String keyPath, Object oldValue, Object newValue, boolean isPrior) {
			updateChecked();
        }
	};
	
	KvoObserver kvoOnCurrentVersion = new KvoObserver() {
		@Override
		public void onChange(Object object, String keyPath, Object oldValue, Object newValue, boolean isPrior) {
			// Reads the version from the cell's current map rather than from newValue, so the
			// manual call in setOfflineMap binds the right version whatever values it passes.
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					// set progress observer
					GGOfflineMapVersion version = offlineMap == null ? null : offlineMap.getCurrentVersion();
					setOfflineMapVersion(version);
				}
			});
		}
	};
	
	KvoObserver kvoOnDownloadProgress = new KvoObserver() {
		@Override
		public void onChange(Object object, String keyPath, Object oldValue, Object newValue, boolean isPrior) {
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateProgress();
				}
			});
		}
	};
	
	KvoObserver kvoOnDownloadStatus = new KvoObserver() {
		@Override
		public void onChange(Object object, String keyPath, Object oldValue, Object newValue, boolean isPrior) {
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateProgressAnimation();
				}
			});
		}
	};
	
	KvoObserver kvoOnError = new KvoObserver() {
		@Override
		public void onChange(Object object, String keyPath, Object oldValue, Object newValue, boolean isPrior) {
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateLabels();
				}
			});
		}
	};
	
	KvoObserver kvoOnLatestVersion = new KvoObserver() {
		@Override
		public void onChange(Object object, String keyPath, Object oldValue, Object newValue, boolean isPrior) {
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateLabels();
				}
			});
		}
	};
	
	public OfflineMapCell(Context context) {
		super(context);
		setup();
	}
	
	public OfflineMapCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public OfflineMapCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public OfflineMapCellDelegate getDelegate() {
		return delegate == null ? null : delegate.get();
	}
	
	public GGOfflineMap getOfflineMap() {
    	return offlineMap;
    }

	public GGOfflineMapVersion getOfflineMapVersion() {
		return offlineMapVersion;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The listener checks the delegate at click time, so a delegate set after inflation still
		// receives clicks, and a collected delegate is ignored.
		UIUtil.setOnClickListener(this, R.id.actionButton, new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (delegate == null) return;
				OfflineMapCellDelegate del = delegate.get();
				if (del != null) del.offlineMapCellDidClickActionButton(OfflineMapCell.this);
			}
		});
		
		// Until this lookup runs, progressView is null and the progress updates do nothing.
		progressView = UIUtil.findViewById(this, R.id.progressView, ProgressDiscView.class);
		
		updateChecked();
	}
	
	public void setChecked(boolean checked) {
		// INVISIBLE keeps the checkmark's space in the layout, so rows stay aligned whether or not
		// they are checked.
		UIUtil.setVisibility(this, R.id.checkmark, checked ? View.VISIBLE : View.INVISIBLE);
	}

	public void setDelegate(OfflineMapCellDelegate delegate) {
		// Held weakly so the cell does not keep its delegate alive. A null delegate clears the
		// reference.
		this.delegate = delegate == null ? null : new WeakReference<OfflineMapCellDelegate>(delegate);
	}

	/**
	 * Observers are moved from the old map to the new one before the version is rebound. Passing
	 * null unbinds both the map and its version.
	 */
	public void setOfflineMap(GGOfflineMap offlineMap) {
		if (this.offlineMap != null) {
			this.offlineMap.kvo.removeObserver("currentVersion", kvoOnCurrentVersion);
			this.offlineMap.kvo.removeObserver("latestVersion", kvoOnLatestVersion);
		}
		this.offlineMap = offlineMap;
		if (this.offlineMap != null) {
			this.offlineMap.kvo.addWeakObserver("currentVersion", kvoOnCurrentVersion, false);
			this.offlineMap.kvo.addWeakObserver("latestVersion", kvoOnLatestVersion, false);
		}
		// Binds the current version immediately instead of waiting for a change notification.
		kvoOnCurrentVersion.onChange(offlineMap, "currentVersion", null, offlineMap == null ? null : offlineMap.getCurrentVersion(), false);
		updateChecked();
	}
	
	/**
	 * Observers are moved from the old version to the new one, and the labels and animation are
	 * then refreshed to match the new version, or cleared when it is null.
	 */
	private void setOfflineMapVersion(GGOfflineMapVersion offlineMapVersion) {
		if (this.offlineMapVersion != null) {
			this.offlineMapVersion.kvo.removeObserver("downloadProgress", kvoOnDownloadProgress);
			this.offlineMapVersion.kvo.removeObserver("downloadStatus", kvoOnDownloadStatus);
			this.offlineMapVersion.kvo.removeObserver("error", kvoOnError);
		}
		this.offlineMapVersion = offlineMapVersion;
		if (this.offlineMapVersion != null) {
			this.offlineMapVersion.kvo.addWeakObserver("downloadProgress", kvoOnDownloadProgress, false);
			this.offlineMapVersion.kvo.addWeakObserver("downloadStatus", kvoOnDownloadStatus, false);
			this.offlineMapVersion.kvo.addWeakObserver("error", kvoOnError, false);
		}
		updateLabels();
		updateProgressAnimation();
	}
	
	protected void setup() {
		// Registered once for the lifetime of the cell, so the checkmark follows the active map
		// even while the cell is rebound.
		Settings.kvo.addWeakObserver("activeOfflineMap", kvoOnActiveOfflineMap, false);
	}
	
	public void updateChecked() {
		boolean checked = false;
		if (offlineMap != null) {
			String id = offlineMap.getIdentifier();
			String aom = Settings.getActiveOfflineMap();
			// Both ids must be non-null, so a map without an identifier is never shown as checked.
			checked = (id != null && aom != null && TextUtils.equals(id, aom));
		}
		setChecked(checked);
	}
	
	private void updateLabels() {
		// With no version, the date is null and the label shows only the version text, with 0 as
		// the version number.
		String dateStr = offlineMapVersion == null ? null : DateUtil.formatDate(offlineMapVersion.getLastUpdate(), "yyyy-MM-dd", Config.getTimezone(), null);
		String verStr = String.format(Strings.getString("msg.offlineMapVersion"), offlineMapVersion == null ? 0 : offlineMapVersion.getVersion());
		String info = dateStr == null ? verStr : dateStr + " " + verStr;
		Exception error = offlineMapVersion == null ? null : offlineMapVersion.getError();
		String errorStr = error == null ? null : error.getMessage();
		
		UIUtil.setText(this, R.id.title, offlineMapVersion == null ? null : offlineMapVersion.getName());
		// An error message replaces the date and version info, and the icon switches to a warning
		// while the error is set.
		UIUtil.setText(this, R.id.infoLabel, errorStr != null ? errorStr : info);
		UIUtil.setImageResource(this, R.id.infoIcon, (errorStr != null) ? R.drawable.ic_warning : R.drawable.ic_last_update);
		// The refresh hint is shown only when a map is bound and it is not the latest.
		UIUtil.setVisibility(this, R.id.refreshHints, (offlineMap == null || offlineMap.isLatest()) ? View.GONE : View.VISIBLE);
		
		updateProgress();
	}
	
	private void updateProgress() {
		if (progressView != null) progressView.setProgress(offlineMapVersion == null ? 0 : offlineMapVersion.getDownloadProgress());
	}
	
	private void updateProgressAnimation() {
		// The disc animates only while the bound version is Downloading. Paused or no version
		// stops it.
		boolean ani = offlineMapVersion == null || offlineMapVersion.getDownloadStatus() != GGOfflineMapVersion.DownloadStatus.Downloading ? false : true;
		if (progressView != null) progressView.setAnimating(ani);
	}
}
