/*
 * Tracks one downloadable version of an offline map: its metadata, its zip assets, and a persisted
 * record of which assets have already been unpacked. create builds the version from a parsed map
 * and loads the status store. startDownload registers as observer on each asset not yet recorded
 * and starts it. Each finished zip is unpacked on the extract executor, recorded in the status
 * store, and followed by checkProgress. checkProgress recomputes the byte-weighted progress and
 * pauses once the loading set is empty. Status, progress and the loading set are guarded by the
 * instance lock, and changes to status and progress are published through kvo.
 */
package mo.gov.dscc.offlineMap;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JavaQuery;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.PersistentKeyValueStore;
import mo.gov.dscc.util.UrlAsset;

/**
 * Acts as the observer of its own assets and as the cancellation flag handed to the unzip step.
 */
public class GGOfflineMapVersion implements UrlAsset.UrlAssetDataObserver, IOUtil.TaskStatus {
	
	public enum DownloadStatus {
		Downloading,
		Paused,
	}
	
	String identifier;
	Date lastUpdate;
	GGString name;
	String language;
	int version;
	float downloadProgress;
	DownloadStatus downloadStatus = DownloadStatus.Paused;
	Exception error;
	List<UrlAsset> assets;
	Map<String, Object> config;
	PersistentKeyValueStore status;
	
	/**
	 * Assets started by the current run and not yet finished. It is null while paused, and a fresh
	 * set is made by each startDownload.
	 */
	Set<UrlAsset> loadingAssets;
	
	public final KvoSource kvo = new KvoSource(this);
	
	/**
	 * Returns null when the id is missing or empty or the version is below 1. Asset entries
	 * without an href or with a size of 0 or less are skipped without failing the whole version.
	 */
	public static GGOfflineMapVersion create(Map<String, Object> map) {
		JavaQuery $ = JavaQuery.create(map);
		
		GGOfflineMapVersion ret = null;
		
		String id = $.getString("id");
		if (id == null || id.length() == 0) return null;
		
		int version = $.getInt("version");
		if (version < 1) return null;
		
		ret = new GGOfflineMapVersion();
		ret.identifier = id;
		ret.name = $.getGGString("name");
		ret.language = $.getString("language");
		ret.version = version;
		ret.lastUpdate = $.getIso8601Date("lastUpdate", Config.getTimezone());
		ret.config = $.getMap("config");
		
		// load status
		ret.status = new PersistentKeyValueStore(GGOfflineMapStore.defaultStore().getFileForOfflineMapStatus(id, version));
		ret.status.load();
		
		// process assets
		ArrayList<UrlAsset> assets = new ArrayList<UrlAsset>();
		List<Object> assetMaps = $.getList("assets");
		if (assetMaps != null) {
			for (Object obj : assetMaps) {
				$ = JavaQuery.create(obj);
				URL href = $.getUrl("href");
				int size = $.getInt("size");
				if (href == null || size <= 0) continue;
				
				// Each asset downloads into its own temp file, which is deleted after it has been
				// unpacked.
				File localFile = GeoGuide.getTempFile();
				
				UrlAsset asset = new UrlAsset(null, href, localFile, null);
				asset.setExpectedSize(size);
				assets.add(asset);
			}
		}
		ret.assets = assets;
		
		return ret;
	}
	
	/**
	 * Sums expected sizes, so larger zips weigh more: with assets of 300 and 700 bytes and only
	 * the first recorded, progress is 300/1000 = 0.3.
	 */
	public synchronized void checkProgress() {
		int totalSize = 0;
		int finishedSize = 0;
		ArrayList<UrlAsset> failed = new ArrayList<UrlAsset>();
		if (assets != null) for (UrlAsset ass : assets) {
			totalSize += ass.getExpectedSize();
			String href = ass.getUrl().toString();
			boolean downloaded = isDownloaded(href);
			if (downloaded) {
				finishedSize += ass.getExpectedSize();
			} else {
				// An asset counts as failed only during a run, when it is neither recorded nor
				// still in the loading set, for example one removed by urlAssetError.
				if (downloadStatus == DownloadStatus.Downloading) {
					if (!isLoadingAsset(ass)) failed.add(ass); // okay, this is a failed asset
				}
			}
		}
		
		// pause once no assets are loading any more
		if (loadingAssets != null && loadingAssets.size() == 0) {
			pauseDownload();
			if (failed.size() > 0) setError(new Exception(Strings.getString("msg.downloadError")));
		}
		
		// update progress
		float progress = totalSize == 0 ? 0 : (float)finishedSize / (float)totalSize;
		Log.i("DSCC", "Map download progress = " + (100 * progress) + "%");
		setDownloadProgress(progress);
	}
	
	/**
	 * Pauses first so no asset keeps downloading into a run whose records are being cleared.
	 * Removing the whole tileDownloadStatus map makes every asset read as not downloaded, so the
	 * following checkProgress reports 0.
	 */
	public synchronized void deleteData() {
		pauseDownload();
		GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
		File dir = store.getFileForOfflineMapTileFolder(identifier, version);
		boolean ret = IOUtil.deleteRecursively(dir);
		if (!ret) Log.e("DSCC", "Error deleting tile files at " + dir);
		else Log.i("DSCC", "Offline map tile folder deleted: " + dir);
		
		status.getValues().remove("tileDownloadStatus");
		status.save();
		checkProgress();
	}
	
	public List<UrlAsset> getAssets() {
		return assets;
	}
	
	public Map<String, Object> getConfig() {
		return config;
	}
	
	public File getConfigFile() {
		return GGOfflineMapStore.defaultStore().getFileForOfflineMapConfig(identifier, version);
	}
	
	public String getConfigUrl() {
		return "content://mo.gov.dscc.offlineMap/config/" + identifier + "/" + version;
	}
	
	public float getDownloadProgress() {
		return downloadProgress;
	}
	
	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}
	
	public Exception getError() {
		return error;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public File getInfoFile() {
		return GGOfflineMapStore.defaultStore().getFileForOfflineMapInfo(identifier, version);
	}
	
	public String getLanguage() {
		return language;
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	public GGString getName() {
		return name;
	}
	
	public PersistentKeyValueStore getStatus() {
		return status;
	}
	
	public File getTileFile(int level, int col, int row) {
		return GGOfflineMapStore.defaultStore().getFileForOfflineMapTile(identifier, version, level, col, row);
	}
	
	public int getVersion() {
		return version;
	}
	
	@Override
	public boolean isCancelled() {
		// Any state other than Downloading reads as cancelled, so a pause also signals the running
		// unzip to stop.
		return downloadStatus != DownloadStatus.Downloading;
	}
	
	private boolean isDownloaded(String assetUrl) {
		// The backslash-separated path names the entry that setDownloaded writes under the asset
		// URL's hash code inside the tileDownloadStatus map. A missing entry reads as false.
		return assetUrl == null ? false : MapUtil.getBoolean(status.getValues(), "tileDownloadStatus\\" + assetUrl.hashCode(), false, "\\");
    }
	
	private boolean isLoadingAsset(UrlAsset ass) {
		return loadingAssets == null ? false : loadingAssets.contains(ass);
	}
	
	public synchronized void pauseDownload() {
		if (downloadStatus == DownloadStatus.Paused) return;
		setDownloadStatus(DownloadStatus.Paused);
		// Observers are removed before cancelling, so a cancelled asset does not call back into
		// urlAssetError and alter the progress of a paused version.
		if (loadingAssets != null) for (UrlAsset asset : loadingAssets) {
			asset.removeDataObserver(this);
			asset.cancelDownload();
		}
		loadingAssets = null;
    }

	private void setDownloaded(String assetUrl, boolean value) {
		Map<String, Object> map = status.getValues();
		Object tmp = map.get("tileDownloadStatus");
		Map<String, Object> tileStatusMap;
		// If no map exists yet, or the stored value is not a map, a new one replaces it. Failed
		// unzips are stored as false, so those assets download again on the next start.
		if (!(tmp instanceof Map)) {
			tileStatusMap = new HashMap<String, Object>();
			map.put("tileDownloadStatus", tileStatusMap);
		} else {
			tileStatusMap = (Map<String, Object>) tmp;
		}
		tileStatusMap.put(String.valueOf(assetUrl.hashCode()), value);
    }

	private void setDownloadProgress(float downloadProgress) {
		Float oldValue = this.downloadProgress;
		Float newValue = downloadProgress;
		// The values are boxed so that observers receive objects for both the old and the new
		// progress.
		kvo.willChangeValueForKey("downloadProgress", oldValue, newValue);
		this.downloadProgress = downloadProgress;
		kvo.didChangeValueForKey("downloadProgress", oldValue, newValue);
    }

	private void setDownloadStatus(DownloadStatus downloadStatus) {
		DownloadStatus oldValue = this.downloadStatus;
		kvo.willChangeValueForKey("downloadStatus", oldValue, downloadStatus);
		this.downloadStatus = downloadStatus;
		kvo.didChangeValueForKey("downloadStatus", oldValue, downloadStatus);
    }

	private void setError(Exception error) {
		this.error = error;
	}

	public void setIdentifier(String identifier) {
    	this.identifier = identifier;
    }

	public void setLanguage(String language) {
    	this.language = language;
    }

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
    }

	public void setName(GGString name) {
		this.name = name;
    }

	public void setStatus(PersistentKeyValueStore status) {
    	this.status = status;
    }

	public void setVersion(int version) {
    	this.version = version;
    }

	public synchronized void startDownload() {
		if (downloadStatus == DownloadStatus.Downloading) return;
		setDownloadStatus(DownloadStatus.Downloading);
		setError(null);
		// The new set also marks a new run, which is how late extraction results from an earlier
		// run are told apart.
		loadingAssets = new HashSet<UrlAsset>();
		if (assets != null) for (UrlAsset asset : assets) {
			asset.clearError();
			String href = asset.getUrl().toString();
			boolean downloaded = isDownloaded(href);
			if (downloaded) continue;
			asset.addDataObserver(this, true, false);
			loadingAssets.add(asset);
			asset.download(true, GGOfflineMapStore.defaultStore().getDownloadExecutor().getExecutor());
		}
		// Gives an immediate progress figure and pauses again at once when nothing was left to
		// fetch.
		checkProgress();
    }

	@Override
	public String toString() {
		return "Offline map: " + identifier + "; version " + version;
	}

	@Override
    public synchronized void urlAssetDataAvailabilityDidChange(final UrlAsset asset) {
		if (asset.isDataAvailable()) {
			Log.i("DSCC", "Did download tile asset " + asset.getUrl());
			asset.removeDataObserver(this);
			final GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
			// Captures the set that belongs to this run, so the result can be compared with the
			// current set after the unzip.
			final Set<UrlAsset> run = loadingAssets;
			// Unzipping runs outside the lock on the extract executor, so long extractions do not
			// block other calls on this version.
			store.getExtractExecutor().execute(new Runnable() {
				@Override
				public void run() {
					File zip = asset.getLocalFile();
					File dir = store.getFileForOfflineMapTileFolder(identifier, version);
					boolean success = IOUtil.unzip(zip, dir, GGOfflineMapVersion.this);
					synchronized (GGOfflineMapVersion.this) {
						// A newer run owns the temp file and the flag once it has started.
						if (loadingAssets != null && loadingAssets != run) return;
						zip.delete();
						if (loadingAssets != null) loadingAssets.remove(asset);
						String href = asset.getUrl().toString();
						// The record is written even when the run was paused meanwhile, because a
						// null set still passes the check above.
						setDownloaded(href, success);
						status.save();
						checkProgress();
					}
				}
			});
		}
    }

	@Override
    public synchronized void urlAssetError(UrlAsset asset) {
		// After removal, checkProgress counts this asset as failed. If it was the last loading
		// asset, the version pauses and sets the download error.
		asset.removeDataObserver(this);
		if (loadingAssets != null) loadingAssets.remove(asset);
		checkProgress();
    }
}
