/*
 * Represents one map feature category (layer) that is built from JSON or a map and downloads its
 * icon and its feature list through UrlAsset objects, whose callbacks it receives. loadFeatures
 * starts the feature download. When the data arrives, urlAssetDataAvailabilityDidChange moves the
 * work to the database executor. There the file is decrypted, gunzipped and streamed into a
 * FeatureSaver while the store is locked; then the download time is recorded, the loading flag is
 * cleared and FeaturesDidDownloadNotification is posted. Icon bytes are checked as an image,
 * decoded into a drawable and saved by the store. searchNearby runs a query over a buffered
 * polygon on the same executor and cancels any earlier query, while kvo reports changes to
 * featuresLoading and iconImageData.
 */
package mo.gov.dscc.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.task.GGFeatureSearchTask;
import mo.gov.dscc.util.CryptoUtil;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.ImageUtil;
import mo.gov.dscc.util.JavaQuery;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.ObjectProcessor;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UrlAsset;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class GGFeatureCategory implements UrlAsset.UrlAssetDelegate, UrlAsset.UrlAssetDataObserver, UrlAsset.UrlAssetRequestDelegate {
	
	/**
	 * The only call in this class passes null for ex and hands over the same list it stored in
	 * nearbyFeatures.
	 */
	public static interface SearchCallback {
		public void didReturnFeatureResults(GGFeatureCategory lpc, List<? extends GGPin> results, Exception ex);
	}
	
	/**
	 * Posted on this category's own notificationCenter, with the category as sender, after every
	 * import attempt whether it succeeded or failed.
	 */
	public static final String FeaturesDidDownloadNotification = "FeaturesDidDownloadNotification";
	
	/**
	 * Reads layerId, isPOI, icon and a localized name whose keys start with "name_", and resolves
	 * icon as a drawable resource name. If any of these keys is missing or has the wrong type, a
	 * JSONException is thrown and null is returned; null input also gives null.
	 */
	public static GGFeatureCategory createFromJson(JSONObject json) {
		GGFeatureCategory ret = null;
		if (json != null) try {
			ret = new GGFeatureCategory();
			ret.setLayerId(json.getString("layerId"));
			ret.setName(GGString.createFromJson(json, "name_"));
			ret.setPOI(json.getBoolean("isPOI"));
			ret.setIconResourceName(json.getString("icon"));
			// This must come after setIconResourceName because it reads the field that call sets.
			ret.setIconResourceId(GeoGuide.getAppResourceId(ret.iconResourceName, "drawable"));
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Here the layer id comes from "layerIndex", icon and features are URLs, the name comes from
	 * four separate language keys, and lastUpdate is parsed as ISO 8601 in the configured
	 * timezone. No exception is caught here.
	 */
	public static GGFeatureCategory createFromMap(Map<String,Object> map) {
		GGFeatureCategory ret = null;
		if (map != null) {
			JavaQuery jq = JavaQuery.create(map);
			ret = new GGFeatureCategory();
			ret.setLayerId(jq.getString("layerIndex"));
			ret.setPOI(jq.getBoolean("isPOI"));
			ret.setIconUrl(jq.getString("icon"));
			ret.setFeaturesUrl(jq.getString("features"));
			ret.setName(GGString.createFromMap(map, "nameTc", "nameSc", "nameEn", "namePt"));
			ret.setLastUpdate(jq.getIso8601Date("lastUpdate", Config.getTimezone()));
		}
		return ret;
	}

	/**
	 * Observers of kvo see the keys "featuresLoading" and "iconImageData"; notificationCenter
	 * belongs to this instance only.
	 */
	public final KvoSource kvo = new KvoSource(this);
	public final NotificationCenter notificationCenter = new NotificationCenter();
	
	protected String layerId;
	protected String iconResourceName;
	protected int iconResourceId;
	protected String iconUrl;
	protected String featuresUrl;
	protected boolean isPOI;
	protected GGString name;
	protected Date lastUpdate;
	protected Date lastDownload;
	protected int seq;
	protected List<? extends GGPin> nearbyFeatures;
	/**
	 * Non-null while a nearby search is running; isLoadingSearchResults reports exactly this.
	 */
	private GGFeatureSearchTask queryTask;
	protected byte[] iconImageData;
	protected Drawable iconDrawable;
	/**
	 * Cleared whenever setIconDrawable replaces the drawable.
	 */
	protected PinSymbol mapSymbol;
	protected boolean featuresLoading;
	protected UrlAsset featuresAsset;
	protected UrlAsset iconAsset;
	
	/**
	 * Created on first use from featuresUrl, with the store's feature-list file as its local file;
	 * setFeaturesUrl drops it when the URL changes, so the next call builds a new one.
	 */
	protected UrlAsset getFeaturesAsset() {
		if (featuresAsset == null) {
			setFeaturesAsset(UrlAsset.create(this, TypeUtil.toUrl(featuresUrl), GGFeatureStore.defaultStore().getFileForFeatureList()));
		}
		return featuresAsset;
	}
	
	public String getFeaturesUrl() {
		return featuresUrl;
	}

	/**
	 * Created on first use from iconUrl, with no local file.
	 */
	public UrlAsset getIconAsset() {
		if (iconAsset == null) {
			setIconAsset(UrlAsset.create(this, TypeUtil.toUrl(iconUrl), null));
		}
		return iconAsset;
	}
	
	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public byte[] getIconImageData() {
		return iconImageData;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}

	public String getIconResourceName() {
		return iconResourceName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public Date getLastDownload() {
		return lastDownload;
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	public String getLayerId() {
		return layerId;
	}
	
	public PinSymbol getMapSymbol() {
		return mapSymbol;
	}
	
	public GGString getName() {
		return name;
	}
	
	public List<? extends GGPin> getNearbyFeatures() {
		return nearbyFeatures;
	}
	
	public int getSeq() {
		return seq;
	}
	
	public boolean isFeaturesLoading() {
		return featuresLoading;
	}
	
	/**
	 * For example, lastUpdate 1000 with lastDownload null gives |1000 - 0| = 1000, so the result
	 * is false; if both are null the result is true. A successful import copies lastUpdate into
	 * lastDownload, which makes them equal.
	 */
	public boolean isLatest() {
		// is the date of last download within 1 ms of last update
		long
		lu = (lastUpdate == null)?0:lastUpdate.getTime(),
		ld = (lastDownload == null)?0:lastDownload.getTime();
		return Math.abs(lu - ld) < 1;
	}
	
	public boolean isLoadingSearchResults() {
		return (queryTask != null);
	}
	
	public boolean isPOI() {
		return isPOI;
	}
	
	/**
	 * Setting the flag before starting the download makes a second call ignored until the flag is
	 * cleared, either by the import runnable or by urlAssetError.
	 */
	public void loadFeatures(ThreadPoolExecutor exec) {
		UrlAsset ass = getFeaturesAsset();
		if (ass != null && ! featuresLoading) {
			setFeaturesLoading(true);
			ass.download(true, exec);
		}
	}
	
	/**
	 * Decrypts the file, gunzips it, then streams only the "d"."list" array, passing each feature
	 * to the processor with a zero-based index. Errors are logged and reported by a false return,
	 * temporary files are removed, and the input file is left in place.
	 */
	protected boolean processDataFile(File file, ObjectProcessor<GGFeature> processor) {
		boolean processed = false;
		if (processor != null) {
			GsonBuilder gb = new GsonBuilder();
			gb.registerTypeAdapter(GGAddress.class, new GGAddress.JsonAdapter());
			
			// Records of layer "LP" use a different JSON shape, so a separate GGFeature adapter is
			// registered for them.
			boolean isLampPost = "LP".equals(this.layerId);
			Object adapter = (isLampPost?new GGFeature.LampPostJsonAdapter():new GGFeature.JsonAdapter());
			gb.registerTypeAdapter(GGFeature.class, adapter);
			
			Gson gson = gb.create();
			
			File
			encrypted = null,
			decrypted = null,
			inflated = null,
			tmpDir = file.getParentFile();
			JsonReader jr = null;
			
			try {
				// Temp file
				encrypted = file;
			    decrypted = File.createTempFile("dec", null, tmpDir);
				// deleteOnExit only backs up the explicit deletes below and in finally.
				decrypted.deleteOnExit();
				
				// Decrypt
				CryptoUtil.decryptFeatures(encrypted, decrypted);
			    
			    // ungzip
			    inflated = File.createTempFile("inf", null, tmpDir);
			    inflated.deleteOnExit();
			    IOUtil.gunzip(decrypted, inflated, null);
			    // The decrypted copy is removed as soon as it has been inflated; finally covers a
			    // failure before this point.
			    decrypted.delete();
				
				// Parse
			    String k;
				Reader in = new	BufferedReader(new InputStreamReader(new FileInputStream(inflated), "UTF-8"));
				jr = new JsonReader(in);
				jr.setLenient(true);
				
				// Root {
				jr.beginObject();
				
				// d : {
				while (jr.hasNext()) {
					k = jr.nextName();
					// Keys before "d" are skipped whole, and after "d" both loops break, so later
					// keys are never read. Example: {"meta":{},"d":{"count":3,"list":[a,b,c]}}
					// skips meta and count, then passes a, b and c with indices 0, 1 and 2.
					if (k.equals("d")) {
						jr.beginObject();
						
						// list : []
						while (jr.hasNext()) {
							k = jr.nextName();
							if (k.equals("list")) {
								jr.beginArray();
								int i = 0;
								while (jr.hasNext()) {
									// Elements are read one at a time, so the whole list is never
									// held in memory.
									GGFeature feature = gson.fromJson(jr, GGFeature.class);
									processor.process(i++, feature);
								}
								break;
							}
							else {
								jr.skipValue();
							}
						}
						
						break;
					}
					else {
						jr.skipValue();
					}
				}
				// This is also reached when "d" or "list" is absent; the result is then true even
				// though the processor received nothing.
				processed = true;
			}
			catch (Exception ex) {
				// Exceptions thrown by processor.process land here too and turn the result into
				// false.
				Log.e("DSCC", "Error processing features of layer " + this.layerId, ex);
				ex.printStackTrace();
			}
			finally {
				if (jr != null) try {
					// Closing the JsonReader also closes the reader and file stream beneath it.
					jr.close();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
				if (decrypted != null && decrypted.isFile()) {
					decrypted.delete();
				}
				if (inflated != null && inflated.isFile()) {
					inflated.delete();
				}
			}
		}
		return processed;
	}
	
	/**
	 * Results come back on callback from onPostExecute; a later call cancels this search before
	 * starting its own.
	 */
	public void searchNearby(Point location, SpatialReference sr, int radius, final SearchCallback callback) {
		if (queryTask != null) {
			queryTask.cancel();
		}
		
		queryTask = new GGFeatureSearchTask() {
			@Override
			protected void onPostExecute() {
				// queryTask is cleared only if it still points to this task, so a finishing older
				// task cannot clear a newer one.
				if (queryTask == this) {
					queryTask = null;
				}
				// A cancelled task neither updates nearbyFeatures nor calls the callback.
				if (!isCancelled()) {
					nearbyFeatures = getFeatures();
					callback.didReturnFeatureResults(GGFeatureCategory.this, nearbyFeatures, null);
				}
			}
		};
		queryTask.setLayerId(layerId);
		
		Polygon buffer = GGUtil.buffer(location, sr, radius);
		queryTask.setPolygon(buffer);
		ThreadUtil.databaseExecutor.execute(queryTask);
	}
	
	/**
	 * The old asset is detached and its download cancelled before the new one is attached, so
	 * callbacks from the replaced asset no longer reach this category.
	 */
	public void setFeaturesAsset(UrlAsset asset) {
		if (featuresAsset != null) {
			featuresAsset.setDelegate(null);
			featuresAsset.setRequestDelegate(null);
			featuresAsset.removeDataObserver(this);
			featuresAsset.cancelDownload();
		}
		if ((featuresAsset = asset) != null) {
			asset.setDelegate(this);
			asset.setRequestDelegate(this);
			asset.addDataObserver(this, true, false);
		}
	}
	
	public void setFeaturesLoading(boolean b) {
		// Unchanged values are ignored, so observers hear only real changes, each wrapped in a
		// will/did pair.
		if (featuresLoading != b) {
			boolean
			oldValue = featuresLoading;
			kvo.willChangeValueForKey("featuresLoading", oldValue, b);
			featuresLoading = b;
			kvo.didChangeValueForKey("featuresLoading", oldValue, b);
		}
	}

	public void setFeaturesUrl(String featuresUrl) {
		this.featuresUrl = featuresUrl;
		// The asset is dropped, and its download cancelled, only when the new URL differs from the
		// current asset's URL.
		if (featuresAsset != null && !featuresAsset.getUrl().equals(TypeUtil.toUrl(featuresUrl))) {
			setFeaturesAsset(null);
		}
	}

	/**
	 * Same pattern as setFeaturesAsset, but no request delegate is set.
	 */
	public void setIconAsset(UrlAsset asset) {
		if (iconAsset != null) {
			iconAsset.setDelegate(null);
			iconAsset.removeDataObserver(this);
			iconAsset.cancelDownload();
		}
		if ((iconAsset = asset) != null) {
			iconAsset.setDelegate(this);
			iconAsset.addDataObserver(this, true, false);
		}
	}
	
	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
		this.mapSymbol = null;
	}

	/**
	 * Data that cannot be decoded leaves iconDrawable null. The kvo notifications fire even when
	 * the data is the same, and observers handling didChange see the drawable already updated.
	 */
	public void setIconImageData(byte[] data) {
		byte[] old = iconImageData;
		kvo.willChangeValueForKey("iconImageData", old, data);
		iconImageData = data;
		if (data == null) {
			iconDrawable = null;
		}
		else {
			Bitmap b = ImageUtil.decodeData(data, true);
			iconDrawable = (b == null)?null:new BitmapDrawable(b);
		}
		kvo.didChangeValueForKey("iconImageData", old, data);
	}
	
	public void setIconResourceId(int iconResourceId) {
		this.iconResourceId = iconResourceId;
	}

	public void setIconResourceName(String iconResourceName) {
		this.iconResourceName = iconResourceName;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		// A changed URL drops the asset and also clears the old image data and its drawable.
		if (iconAsset != null && !iconAsset.getUrl().equals(TypeUtil.toUrl(iconUrl))) {
			setIconAsset(null);
			setIconImageData(null);
		}
	}

	public void setLastDownload(Date lastDownload) {
		this.lastDownload = lastDownload;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}
	
	public void setMapSymbol(PinSymbol symbol) {
		this.mapSymbol = symbol;
	}
	
	public void setName(GGString name) {
		this.name = name;
	}
	
	public void setNearbyFeatures(List<GGFeature> features) {
		this.nearbyFeatures = features;
	}
	
	public void setPOI(boolean isPOI) {
		this.isPOI = isPOI;
	}
	
	public void setSeq(int seq) {
		this.seq = seq;
	}
	
	@Override
	public String toString() {
		// Shows the traditional Chinese and English names side by side.
		return (name == null)?"Category (null)":(name.getValueTc() + " " + name.getValueEn());
	}
	
	/* UrlAsset callbacks */
	
	@Override
	public void urlAssetDataAvailabilityDidChange(final UrlAsset asset) {
		
		// Assets are matched by identity with the current fields, so an asset that has been
		// replaced matches neither branch.
		if (asset == iconAsset) {
			if (asset.isDataAvailable()) {
				byte[] imgData = asset.getImageData();
				if (imgData != null) {
					setIconImageData(imgData);
					GGFeatureStore store = GGFeatureStore.defaultStore();
					// Saving happens only when the image bytes are non-null.
					store.saveFeatureCategoryIconImage(this);
				}
			}
		}
		else if (asset == featuresAsset) {
			if (asset.isDataAvailable()) {
				// The file is captured now because clearCacheAndLocalFile removes it after the
				// import.
				final File file = asset.getLocalFile();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// Store the downloaded records to the database
						GGFeatureStore store = GGFeatureStore.defaultStore();
						GGFeatureStore.FeatureSaver saver = store.createFeatureSaver(layerId);
						// Locking the store object serializes this import with anything else that
						// synchronizes on the store.
						synchronized (store) {
							saver.begin();
							// A file that fails to decrypt, inflate or parse rolls the import back.
							saver.failed |= !processDataFile(file, saver);
							saver.end();
						}
						
						// This runs whatever the outcome, so a failed import needs a fresh
						// download.
						asset.clearCacheAndLocalFile();
						// Copying lastUpdate makes isLatest true until the category's update time
						// changes. A failed import leaves the category to be downloaded again.
						if (!saver.failed) {
							setLastDownload(lastUpdate);
							GGFeatureStore.defaultStore().saveFeatureCategoryDownloadTime(GGFeatureCategory.this);
						}
						// This also runs when processing failed.
						setFeaturesLoading(false);
						notificationCenter.postNotification(FeaturesDidDownloadNotification, GGFeatureCategory.this, null);
					}
				};
				// The import runs on the database executor, not on the thread that delivered the
				// callback.
				ThreadUtil.databaseExecutor.execute(r);
			}
		}
	}
	
	@Override
	public void urlAssetError(UrlAsset asset) {
		// Icon errors are only logged; feature errors also clear the loading flag so that
		// loadFeatures can be called again.
		if (asset == iconAsset) {
			Log.e("DSCC", "!!! Error downloading icon for category " + layerId);
		}
		else if (asset == featuresAsset) {
			Log.e("DSCC", "!!! Error listing features for category " + layerId);
			setFeaturesLoading(false);
		}
	}

	@Override
	public void urlAssetValidateData(UrlAsset asset, byte[] data) throws Exception {
		// Only icon data is checked; the message gives the byte count, or 0 for null data.
		if (asset == iconAsset && ! ImageUtil.isImage(data)) {
			throw new Exception("Invalid Image (size=" + (data == null?0:data.length) + ")");
		}
	}

	@Override
	public void urlAssetValidateFile(UrlAsset asset, File tmpFile) {
	}

	@Override
	public HttpRequestBase urlAssetWillSendRequest(UrlAsset asset, URI url) {
		// Marks loading for every features request, including downloads not started by
		// loadFeatures.
		if (asset == featuresAsset) setFeaturesLoading(true);
		return null;
	}
	
}
