/*
 * Keeps a local SQLite cache of map feature categories and their features, and keeps it in step
 * with a remote catalog. refreshCatalog downloads the catalog through a UrlAsset,
 * urlAssetValidateData parses it into shared category objects, and didDownloadFeatureCategories
 * saves them and then publishes the list on the main thread through KVO and a notification. Each
 * layer has exactly one shared GGFeatureCategory in catMap, whose featuresLoading flag is watched
 * so that the store-wide featuresLoading flag reflects whether any category is loading.
 * FeatureSaver replaces one layer's rows inside a transaction, and getFeatures and getFeature read
 * them back for search and lookup.
 */
package mo.gov.dscc.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Settings;
import mo.gov.dscc.util.AsyncTaskStates;
import mo.gov.dscc.util.HttpUtil;
import mo.gov.dscc.util.JavaQuery;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.ObjectProcessor;
import mo.gov.dscc.util.RegexUtil;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UrlAsset;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class GGFeatureStore extends ObjectStore implements UrlAsset.UrlAssetDelegate, UrlAsset.UrlAssetDataObserver, UrlAsset.UrlAssetRequestDelegate {

	/**
	 * Volatile so the double-checked locking in defaultStore never hands out a partly built
	 * instance.
	 */
	private static volatile GGFeatureStore store = null;
	
	// KVO
	public final KvoSource kvo = new KvoSource(this);

	/**
	 * One loading observer per layer ID, kept here so the observer stays referenced while it is
	 * attached to its category and can be detached in removeFeatureCategory.
	 */
	private Map<String, KvoObserver> catKvoMap = new HashMap<String, KvoObserver>();
	/**
	 * Shared category instance per layer ID; catalog parsing and database loading both update
	 * these objects in place instead of creating new ones.
	 */
	private Map<String, GGFeatureCategory> catMap = new HashMap<String, GGFeatureCategory>();
	private List<GGFeatureCategory> featureCategories;

	/**
	 * True while at least one category reports featuresLoading; recomputed by
	 * checkCategoriesStatus.
	 */
	private boolean featuresLoading;

	/**
	 * Created lazily by getCatalogAsset; stays null when no catalog URL is configured.
	 */
	private UrlAsset catalogAsset;

	public static GGFeatureStore defaultStore() {
		if (store == null) {
			synchronized (GGFeatureStore.class) {
				if (store == null) {
					store = new GGFeatureStore();
				}
			}
		}
		return store;
	}
	private GGFeatureStore() {
	}
	// ################################################
	// List of Notifications

	public final static String DidDownloadFeatureCategoriesNotification = "DidDownloadFeatureCategoriesNotification";
	
	/**
	 * Combines the per-category flags with OR and calls the setter only when the result differs,
	 * so KVO observers are not notified of unchanged values.
	 */
	private void checkCategoriesStatus() {
		boolean loading = false;
		if (this.featureCategories != null) {
			for (GGFeatureCategory cat : this.featureCategories) {
				if (cat.isFeaturesLoading()) {
					loading = true;
				}
			}
		}
		if (this.featuresLoading != loading) {
			setFeaturesLoading(loading);
		}
	}

	public FeatureSaver createFeatureSaver(String layerId) {
		return new FeatureSaver(layerId);
	}

	/**
	 * Persists the categories on the calling thread first, so the database is up to date before
	 * observers on the main thread react to the new list.
	 */
	private void didDownloadFeatureCategories(final List<GGFeatureCategory> cats) {

		// Save to db
		saveFeatureCategories(cats);

		// Update properties on the main thread
		ThreadUtil.postOnMainThread(new Runnable() {

			@Override
			public void run() {

				// Set properties
				setFeatureCategories(cats);
				
				// Post notification
				NotificationCenter.getDefaultNotificationCenter().postNotification(DidDownloadFeatureCategoriesNotification,
																				  this,
																				   null);
			}
		});
	}
	/**
	 * Creates the key-value, category and feature tables and the two feature indexes when they are
	 * missing; if the table name set cannot be read, nothing is created.
	 */
	@Override
	protected void didOpenDatabase() {

		Set<String> tableNames = getTableNames();
		if (tableNames != null) {
			if (!tableNames.contains("KEY_VALUE")) {
				String sql = "CREATE TABLE IF NOT EXISTS KEY_VALUE (ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY_PATH TEXT, VALUE TEXT, UNIQUE(KEY_PATH) ON CONFLICT REPLACE)";
				db.execSQL(sql);
			}

			if (!tableNames.contains("FEATURE_CATEGORY")) {
				String sql = ("CREATE TABLE IF NOT EXISTS FEATURE_CATEGORY" +
							 "(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
							 " LAYER_ID TEXT," +
							 " SEQ INTEGER," +
							 " NAME_TC TEXT," +
							 " NAME_SC TEXT," +
							 " NAME_EN TEXT," +
							 " NAME_PT TEXT," +
							 " IS_POI INTEGER," +
							 " ICON_URL TEXT," +
							 " ICON_IMAGE BLOB," +
							 " FEATURES_URL TEXT," +
							 " LAST_UPDATE INT," +
							 " LAST_DOWNLOAD INT," +
							 " UNIQUE (LAYER_ID) ON CONFLICT REPLACE)");
				db.execSQL(sql);
			}

			if (!tableNames.contains("FEATURE")) {
				String sql = ("CREATE TABLE IF NOT EXISTS FEATURE" +
							" (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
							" FID INTEGER," +
							" LAYER_ID TEXT," +
							" LOCATION_ID TEXT," +
							" SOURCE_TABLE TEXT," +
							" MAP_X REAL," +
							" MAP_Y REAL," +
							" NAME_TC TEXT," +
							" NAME_SC TEXT," +
							" NAME_EN TEXT," +
							" NAME_EN_SEARCH TEXT," +
							" NAME_PT TEXT," +
							" NAME_PT_SEARCH TEXT," +
							" OPTIONS TEXT," +
							" ADDRESSES TEXT," +
							" ADDRESSES_SEARCH TEXT" +
							")");
				db.execSQL(sql);
			}

			Set<String> indexNames = getIndexNames();
			if (indexNames != null) {
				if (!indexNames.contains("IDX_FEATURE_LAYER_ID")) {
					String sql = ("CREATE INDEX IF NOT EXISTS IDX_FEATURE_LAYER_ID ON FEATURE (LAYER_ID)");
					db.execSQL(sql);
				}
				if (!indexNames.contains("IDX_FEATURE_LAYER_ID_FID")) {
					String sql = ("CREATE INDEX IF NOT EXISTS IDX_FEATURE_LAYER_ID_FID ON FEATURE (LAYER_ID, FID)");
					db.execSQL(sql);
				}
			}
		}
	}
	// ################################################
	// Asset

	public UrlAsset getCatalogAsset() {
		// Double-checked lazy creation; if Config gives no URL, this returns null and
		// refreshCatalog does nothing.
		if (this.catalogAsset == null) {
			synchronized (this) {
				if (this.catalogAsset == null) {
					URL url = Config.getCatalogUrl();
					if (url == null) {
						Log.w("DSCC", "Catalog URL not set");
					} else {
						this.catalogAsset = new UrlAsset(this, url, null, null);
						this.catalogAsset.setRequestDelegate(this);
						this.catalogAsset.addDataObserver(this, true, false);
					}
				}
			}
		}
		return this.catalogAsset;
	}
	
	/**
	 * The database lives as Features.db in the app's App directory.
	 */
	@Override
	protected File getDatabaseFile() {
		File dir = GeoGuide.getDir("App", false, true);
		File dbFile = new File(dir, "Features.db");		
		return dbFile;
	}

	@Override
	protected String getEncryptionKey() {
		return "YOUR_DATABASE_ENCRYPTION_KEY";
	}

	// ################################################
	// Features

	public GGFeature getFeature(String layerId, int fid) {
		// Returns null for a missing layer ID or a zero fid, since zero is treated as "no
		// feature".
		GGFeature ret = null;

		// Check parameters
		if (layerId == null || layerId.length() == 0 || fid == 0) {
			return ret;
		}

		// Condition
		StringBuilder where = new StringBuilder();
		ArrayList<String> argList = new ArrayList<String>();
		where.append("LAYER_ID = ? AND FID = ?");
		argList.add(layerId);
		argList.add(String.valueOf(fid));
		String[] args = argList.toArray(new String[argList.size()]);
		
		// Columns
		String sql = "SELECT MAP_X, MAP_Y, NAME_EN, NAME_TC, NAME_SC, NAME_PT, FID, LAYER_ID, LOCATION_ID, SOURCE_TABLE, ADDRESSES, OPTIONS FROM FEATURE WHERE " + where;

		// Debug
		Log.i("DSCC", getClass().getSimpleName() + " Executing " + sql + " (" + TextUtils.join(", ", args) + ")");

		// Query database
		Cursor cursor = db.rawQuery(sql, args);

		// Each row
		while (cursor.moveToNext()) {

			int colIndex = 0;

			// Create point from XY
			double x = cursor.getDouble(colIndex++);
			double y = cursor.getDouble(colIndex++);
			// A zero X or Y means the feature has no location, so the point stays null.
			Point point = (x != 0 && y != 0) ? new Point(x, y) : null;

			// Name
			GGString name = new GGString();
			name.setValueEn(cursor.getString(colIndex++));
			name.setValueTc(cursor.getString(colIndex++));
			name.setValueSc(cursor.getString(colIndex++));
			name.setValuePt(cursor.getString(colIndex++));

			// If several rows match, each overwrites ret and the last row read is returned.
			GGFeature feature = (ret = new GGFeature());
			feature.setPoint(point);
			feature.setName(name);
			feature.setFid(cursor.getInt(colIndex++));
			feature.setLayerId(cursor.getString(colIndex++));
			feature.setLocationId(cursor.getString(colIndex++));
			feature.setSourceTable(cursor.getString(colIndex++));
			feature.setAddressesFromJsonString(cursor.getString(colIndex++));
			feature.setOptionsXml(cursor.getString(colIndex++));
			feature.setDatabaseRecord(true);
		}

		// Close cursor
		cursor.close();

		return ret;
	}
	/**
	 * Loads from the database when the in-memory list is empty; if the database is empty too, it
	 * starts a catalog download and returns the current list, which may be null or empty until
	 * didDownloadFeatureCategories sets the new one.
	 */
	public List<GGFeatureCategory> getFeatureCategories() {

		if (this.featureCategories == null || this.featureCategories.size() == 0) {
			List<GGFeatureCategory> cats = loadFeatureCategories();
			if (cats == null || cats.size() == 0) {
				refreshCatalog();
			} else {
				setFeatureCategories(cats);
			}
		}

		return this.featureCategories;
	}
	/**
	 * Never returns null: gives an empty list when there are no categories.
	 */
	public List<GGFeatureCategory> getFeatureCategories(boolean isPoi) {

		List<GGFeatureCategory> list = getFeatureCategories();
		ArrayList<GGFeatureCategory> ret = new ArrayList<GGFeatureCategory>();

		if (list != null) {
			for (GGFeatureCategory cat : list) {
				if (cat.isPOI() == isPoi) {
					ret.add(cat);
				}
			}
		}

		return ret;
	}
	/**
	 * Returns the single shared category for a layer ID, creating it on first use and attaching
	 * the loading observer; returns null for a null or empty ID.
	 */
	public GGFeatureCategory getFeatureCategory(String layerId) {
		GGFeatureCategory ret = null;

		if (layerId != null && layerId.length() != 0) {

			// Check if category object exists
			ret = this.catMap.get(layerId);

			// Category not exists, create it
			if (ret == null) {

				// Use synchronized to make sure only one category is allocated
				synchronized (this) {

					// Check again in the synchronized block, in case
					// another thread has allocated this category
					ret = this.catMap.get(layerId);

					if (ret == null) {
						ret = new GGFeatureCategory();
						ret.setLayerId(layerId);
						this.catMap.put(layerId, ret);

						// Observe loading property
						KvoObserver loadingKvo = getFeatureCategoryLoadingKvo(layerId);
						ret.kvo.addWeakObserver("featuresLoading", loadingKvo, false);
						this.catKvoMap.put(layerId, loadingKvo);
					}
				}
			}
		}

		return ret;
	}
	/**
	 * Returns the observer already mapped for the layer, or a new one; getFeatureCategory is what
	 * stores it in catKvoMap.
	 */
	public KvoObserver getFeatureCategoryLoadingKvo(String layerId) {

		KvoObserver ret = this.catKvoMap.get(layerId);

		if (ret == null) {
			ret = new KvoObserver() {

				@Override
				public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
					checkCategoriesStatus();
				}
			};
		}

		return ret;
	}

	/**
	 * Searches features by layer and keyword, optionally within an extent, and sorts them for the
	 * current language. A leading door number in the keyword becomes a separate address test. For
	 * example, "rua central 12" searches "%rua%central%" and keeps only rows whose address text
	 * matches both the words and "12". Returns null if the keyword parsing throws, and a partial
	 * list if taskStates is cancelled part way.
	 */
	public List<GGFeature> getFeatures(String layerId, String keyword, Polygon extent, SpatialReference sr, AsyncTaskStates taskStates) {
		open();
		// Condition
		ArrayList<String> argList = new ArrayList<String>();

		// Accents are stripped and the text is lowercased, to compare against the *_SEARCH
		// columns, which FeatureSaver fills with accent-stripped names.
		String search = StringUtil.stripAccents(keyword);
		if (search != null) {
			search = search.toLowerCase();
		}
		String buildingNumber = null;
		Pattern bldRegex = null;
		if (search != null) {
			try {				
				final ArrayList<String> doorNumbers = new ArrayList<String>();
				Pattern regex = Pattern.compile("\\b\\d+[a-z]*\\b");
				
				// Remove the first door number from the search text
				String newSearch = RegexUtil.replace(regex, search, new RegexUtil.MatchProcessor(){									
					@Override
					public String process(Matcher m) throws Exception {
						String match = m.group();
						// Only the first number is captured and replaced with null; later numbers
						// are returned unchanged and stay in the search text.
						if (doorNumbers.size() == 0) {
							doorNumbers.add(match);
							match = null;
						}							
						return match;
					}						
				});
				if (newSearch != null) {
					newSearch = newSearch.trim();
				}

				// A keyword that is only a number, such as "12", leaves newSearch empty, so search
				// stays "12" and no building number is used.
				if (!TextUtils.isEmpty(newSearch)) {
					if (doorNumbers.size() > 0) {
						buildingNumber = doorNumbers.get(0);
					} else {
						buildingNumber = null;
					}
					search = newSearch;
				}
			} catch (Exception ex) {
				Log.e("DSCC", "!!! Failed to parse building query: " + search);
				return null;
			}
		}
		if (buildingNumber != null && search != null) {
			search = search.trim();
			// The remaining words are matched literally and joined by ".*" for the address check.
			// For example, "rua central" matches like the pattern "rua.*central".
			bldRegex = Pattern.compile(Pattern.quote(search).replaceAll("\\s+", "\\\\E.*\\\\Q"));
		}

		StringBuilder where = new StringBuilder();

		// Layer ID
		if (layerId != null && layerId.length() > 0 && !"*".equals(layerId)) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("LAYER_ID = ?");
			argList.add(layerId);
		} else {			
			where.append("LAYER_ID != 'LP'");
		}

		// Name
		if (search != null && search.length() > 0) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			// Whitespace becomes % wildcards, so "rua central" becomes "%rua%central%" and matches
			// the words in order with anything between them.
			String val = "%" + search.replaceAll("\\s+", "%") + "%";
			argList.add(val);
			argList.add(val);
			argList.add(val);
			argList.add(val);			
			// The address column is searched only when a building number was found, which adds a
			// fifth argument to match the fifth placeholder.
			if (buildingNumber != null) {
				where.append("(NAME_TC LIKE ? OR NAME_SC LIKE ? OR NAME_EN_SEARCH LIKE ? OR NAME_PT_SEARCH LIKE ? OR ADDRESSES_SEARCH LIKE ?)");
				argList.add(val);
			} else {
				where.append("(NAME_TC LIKE ? OR NAME_SC LIKE ? OR NAME_EN_SEARCH LIKE ? OR NAME_PT_SEARCH LIKE ?)");	
			}			
		}

		// Columns
		String[] args = argList.toArray(new String[argList.size()]);
		String sql = "SELECT MAP_X, MAP_Y, NAME_EN, NAME_TC, NAME_SC, NAME_PT, ADDRESSES_SEARCH, ADDRESSES, FID, LAYER_ID, LOCATION_ID, SOURCE_TABLE, OPTIONS FROM FEATURE WHERE " + where;

		// Debug
		Log.i("DSCC", getClass().getSimpleName() + " Executing " + sql + " (" + TextUtils.join(", ", args) + ")");

		// Query database
		Cursor cursor = db.rawQuery(sql, args);

		ArrayList<GGFeature> ret = new ArrayList<GGFeature>();

		// Each row
		while (cursor.moveToNext() && (taskStates == null || !taskStates.isCancelled())) {

			int colIndex = 0;

			// Create point from XY
			double x = cursor.getDouble(colIndex++);
			double y = cursor.getDouble(colIndex++);
			Point point = (x != 0 && y != 0) ? new Point(x, y) : null;
			
			// Features without a location are kept even when an extent is given.
			if (extent != null && point != null && !GeometryEngine.contains(extent, point, sr)) {
				continue;
			}			

			// Name
			GGString name = new GGString();
			name.setValueEn(cursor.getString(colIndex++));
			name.setValueTc(cursor.getString(colIndex++));
			name.setValueSc(cursor.getString(colIndex++));
			name.setValuePt(cursor.getString(colIndex++));
			
			String addressSearch = cursor.getString(colIndex++);
			// Address text is read before the remaining columns, so rejected rows skip building
			// their GGFeature.
			if (bldRegex != null && buildingNumber != null && !GGFeature.isAddressMatching(addressSearch, bldRegex, buildingNumber)) {
				continue;
			}
			
			GGFeature feature = new GGFeature();
			feature.setAddressesFromJsonString(cursor.getString(colIndex++));
			feature.setPoint(point);
			feature.setFid(cursor.getInt(colIndex++));
			feature.setLayerId(cursor.getString(colIndex++));
			feature.setLocationId(cursor.getString(colIndex++));
			feature.setSourceTable(cursor.getString(colIndex++));
			feature.setName(name);
			feature.setOptionsXml(cursor.getString(colIndex++));
			feature.setDatabaseRecord(true);

			ret.add(feature);
		}

		GGFeature.sort(ret, Settings.getLanguage());
		// Close cursor
		cursor.close();

		// Debug
		Log.i("DSCC", getClass().getSimpleName() + " Selected " + ret.size() + " rows");

		return ret;
	}

	/**
	 * Returns a new temporary file in Temp/Features, deleted when the process exits, or null if it
	 * cannot be created.
	 */
	public File getFileForFeatureList() {

		File dir = GeoGuide.getDir("Temp", false, true);
		dir = new File(dir, "Features");
		dir.mkdirs();
		
		File ret = null;
		try {
			ret = File.createTempFile("enc", null, dir);
			ret.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Collects the distinct values of one column; where is passed as raw SQL with no arguments.
	 * Returns null on missing parameters or a closed database, and an empty set when no rows
	 * match.
	 */
	@Override
	public Set<String> getStrings(String table, String col, String where) {
		Set<String> ret = null;

		// Check parameters
		if (table == null || table.length() == 0 || col == null || col.length() == 0 || db == null || !db.isOpen()) {
			return ret;
		}

		// Query database
		Cursor cursor = db.query(table, new String [] {col}, where, null, null, null, null);
		ret = new HashSet<String>();
		while (cursor.moveToNext()) {
			String value = cursor.getString(0);
			ret.add(value);
		}

		// Close cursor
		cursor.close();

		return ret;
	}

	/**
	 * False when no categories are loaded yet.
	 */
	public boolean hasUpdates() {
		
		if (this.featureCategories != null) {			
			for (GGFeatureCategory cat : this.featureCategories) {				
				if (!cat.isLatest()) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isFeaturesLoading() {
		return this.featuresLoading;
	}
	/**
	 * Reads the categories in SEQ order into the shared instances from getFeatureCategory, so
	 * objects already handed out see the stored values. A stored time of zero becomes a null Date.
	 */
	private List<GGFeatureCategory> loadFeatureCategories() {
		open();
		Cursor cursor = db.query("FEATURE_CATEGORY", new String[] {"LAYER_ID",
																	 "SEQ",
																	 "NAME_TC",
																	 "NAME_SC",
																	 "NAME_EN",
																	 "NAME_PT",
																	 "IS_POI",
																	 "ICON_URL",
																	 "ICON_IMAGE",
																	 "FEATURES_URL",
																	 "LAST_UPDATE",
																	 "LAST_DOWNLOAD"}, null, null, null, null, "SEQ");
		List<GGFeatureCategory> ret = new ArrayList<GGFeatureCategory>();
		while (cursor.moveToNext()) {			
			int colIndex = 0;

			String layerId = cursor.getString(colIndex++);
			GGFeatureCategory cat = getFeatureCategory(layerId);
			cat.setSeq(cursor.getInt(colIndex++));
			if (cat.getName() == null) {
				cat.setName(new GGString());
			}
			cat.getName().setValueTc(cursor.getString(colIndex++));
			cat.getName().setValueSc(cursor.getString(colIndex++));
			cat.getName().setValueEn(cursor.getString(colIndex++));
			cat.getName().setValuePt(cursor.getString(colIndex++));			
			cat.setPOI(cursor.getInt(colIndex++)!=0);			
			cat.setIconUrl(cursor.getString(colIndex++));
			cat.setIconImageData(cursor.getBlob(colIndex++));
			cat.setFeaturesUrl(cursor.getString(colIndex++));

			long lastUpdate = cursor.getLong(colIndex++);
			cat.setLastUpdate(lastUpdate == 0 ? null : new java.util.Date(lastUpdate));

			long lastDownload = cursor.getLong(colIndex++);
			cat.setLastDownload(lastDownload == 0 ? null : new java.util.Date(lastDownload));

			Log.i("DSCC", "Did select feature category " + cat + " last update = " + cat.getLastUpdate() + ", last download = " + cat.getLastDownload() + " icon data = " + cat.getIconImageData());

			ret.add(cat);
		}

		// Close cursor
		cursor.close();

		// Debug
		Log.i("DSCC", getClass().getSimpleName() + " Selected " + ret.size() + " categories");

		return ret;
	}
	/**
	 * Starts an asynchronous forced download on the download executor; its result arrives through
	 * urlAssetValidateData.
	 */
	public void refreshCatalog() {
		
		UrlAsset catAsset = getCatalogAsset();
		if (catAsset != null) {
			catAsset.download(true, ThreadUtil.downloadExecutor.getExecutor());
		}
	}

	/**
	 * Detaches the loading observer and drops the layer from both maps, so later lookups create a
	 * fresh category.
	 */
	private void removeFeatureCategory(String layerId) {

		// Check parameters
		if (layerId == null || layerId.length() == 0) {
			return;
		}

		// Get category object
		GGFeatureCategory ret = this.catMap.get(layerId);

		if (ret != null) {

			// Synchronized
			synchronized (this) {

				// Clear maps
				this.catMap.remove(layerId);

				// Remove KVO
				KvoObserver loadingKvo = this.catKvoMap.get(layerId);
				ret.kvo.removeObserver("featuresLoading", loadingKvo);
				this.catKvoMap.remove(layerId);
			}
		}
	}
	/**
	 * Writes every given category, replacing rows with the same LAYER_ID, and then deletes the
	 * categories and features whose layer ID is not in the list. For example, stored A, B, C and
	 * new A, C, D leave A, C, D, and B's features are removed.
	 */
	public void saveFeatureCategories(List<GGFeatureCategory> cats) {
		open();
		// Layer IDs already stored; each saved ID is removed from this set, so only obsolete IDs
		// remain after the loop.
		Set<String> exLayerIds = getStrings("FEATURE_CATEGORY", "LAYER_ID", null);

		// Insert categories
		int insCnt = 0;

		for (GGFeatureCategory cat : cats) {
			if (cat != null) {

				// Insert into db
				ContentValues vals = new ContentValues();
				vals.put("LAYER_ID", cat.getLayerId());
				vals.put("SEQ", cat.getSeq());
				vals.put("NAME_EN", cat.getName() == null ? null : cat.getName().getValueEn());
				vals.put("NAME_TC", cat.getName() == null ? null : cat.getName().getValueTc());
				vals.put("NAME_SC", cat.getName() == null ? null : cat.getName().getValueSc());
				vals.put("NAME_PT", cat.getName() == null ? null : cat.getName().getValuePt());
				vals.put("IS_POI", cat.isPOI() ? 1 : 0);
				vals.put("ICON_URL", cat.getIconUrl());
				vals.put("ICON_IMAGE", cat.getIconImageData());
				vals.put("FEATURES_URL", cat.getFeaturesUrl());			
				if (cat.getLastUpdate() != null) {
					vals.put("LAST_UPDATE", cat.getLastUpdate().getTime());
				} else {
					vals.putNull("LAST_UPDATE");
				}
				if (cat.getLastDownload() != null) {
					vals.put("LAST_DOWNLOAD", cat.getLastDownload().getTime());
				} else {
					vals.putNull("LAST_DOWNLOAD");
				}

				db.insertWithOnConflict("FEATURE_CATEGORY", null, vals, SQLiteDatabase.CONFLICT_REPLACE);

				insCnt++;
				// If the stored IDs could not be read, no pruning takes place.
				if (exLayerIds != null) {
					exLayerIds.remove(cat.getLayerId());
				}
			}
		}
		// Remove categories no longer in the list, with their features
		if (exLayerIds != null) {
			for (String oldId : exLayerIds) {

				db.delete("FEATURE", "LAYER_ID = ?", new String[] {oldId});
				db.delete("FEATURE_CATEGORY", "LAYER_ID = ?", new String[] {oldId});
				removeFeatureCategory(oldId);
			}
		}
		// Debug
		Log.i("DSCC", getClass().getSimpleName() + " Inserted " + insCnt + " categories");
	}

	/**
	 * Updates only LAST_DOWNLOAD for an existing row; anything other than exactly one updated row
	 * is logged as an error, for example when the category has not been saved yet.
	 */
	public void saveFeatureCategoryDownloadTime(GGFeatureCategory cat) {

		// Check parameters
		if (cat == null || cat.getLayerId() == null || cat.getLayerId().length() == 0) {
			return;
		}

		open();

		ContentValues vals = new ContentValues();
		if (cat.getLastDownload() != null) {
			vals.put("LAST_DOWNLOAD", cat.getLastDownload().getTime());
		} else {
			vals.putNull("LAST_DOWNLOAD");
		}
		int rows = db.update("FEATURE_CATEGORY", vals, "LAYER_ID=?", new String[] {cat.getLayerId()});

		if (rows != 1) {
			Log.e("DSCC", "Error updating category " + cat.getLayerId() + " download time, " + rows + " rows affected");
		} else {
			Log.i("DSCC", "Updated category " + cat.getLayerId() + " download time to " + cat.getLastDownload());
		}
	}


	/**
	 * Updates only the icon image of an existing row and does not check how many rows changed.
	 */
	public void saveFeatureCategoryIconImage(GGFeatureCategory cat) {

		// Check parameters
		if (cat == null || cat.getLayerId() == null || cat.getLayerId().length() == 0) {
			return;
		}

		open();

		ContentValues vals = new ContentValues();
		if (cat.getIconImageData() != null) {
			vals.put("ICON_IMAGE", cat.getIconImageData());
		} else {
			vals.putNull("ICON_IMAGE");
		}
		db.update("FEATURE_CATEGORY", vals, "LAYER_ID=?", new String[] {cat.getLayerId()});
	}
	/**
	 * Observers get both the old and the new list through the will and did change calls around the
	 * assignment.
	 */
	public void setFeatureCategories(List<GGFeatureCategory> newValue) {

		// Debug
		Log.i("DSCC", getClass().getSimpleName() + " Setting " + (newValue == null ? 0 : newValue.size()) + " categories");

		// Set value
		List<GGFeatureCategory> oldValue = this.featureCategories;
		this.kvo.willChangeValueForKey("featureCategories", oldValue, newValue);
		this.featureCategories = newValue;
		this.kvo.didChangeValueForKey("featureCategories", oldValue, newValue);
	}
	public void setFeaturesLoading(boolean newValue) {

		// Set value
		boolean oldValue = this.featuresLoading;
		this.kvo.willChangeValueForKey("featuresLoading", oldValue, newValue);
		this.featuresLoading = newValue;
		this.kvo.didChangeValueForKey("featuresLoading", oldValue, newValue);
	}
	// #######################################
	// Implementation of UrlAssetDelegate

	@Override
	public void urlAssetDataAvailabilityDidChange(UrlAsset res) {
	}

	@Override
	public void urlAssetError(UrlAsset asset) {
	}
	/**
	 * Handles only the catalog asset. Categories under "d.list" are merged into the shared
	 * instances, with SEQ following their order in the JSON, counting only entries that produce a
	 * category. Fields not copied here, such as last download time and icon data, keep their
	 * current values. Parse exceptions propagate to the UrlAsset.
	 */
	@Override
	public void urlAssetValidateData(UrlAsset res, byte[] data) throws Exception {

		if (res == this.catalogAsset) {
			List<GGFeatureCategory> newList = new ArrayList<GGFeatureCategory>();
			int seq = 0;

			// Parse JSON data
			JavaQuery json = JavaQuery.parseJson(data);
			List<Object> list = json.getList("d.list");
			if (list != null) {
				for (Object obj : list) {
					Map<String, Object> map = JavaQuery.create(obj).asMap();

					// Create category object and update the shared one
					GGFeatureCategory cat = GGFeatureCategory.createFromMap(map);

					if (cat != null) {
						GGFeatureCategory exCat = getFeatureCategory(cat.getLayerId());
						if (exCat != null) {
							exCat.setSeq(seq++);
							exCat.setName(cat.getName());
							exCat.setPOI(cat.isPOI());
							exCat.setIconUrl(cat.getIconUrl());
							exCat.setFeaturesUrl(cat.getFeaturesUrl());
							exCat.setLastUpdate(cat.getLastUpdate());
							newList.add(exCat);
						}
					}
				}
			}

			// Debug
			Log.i("DSCC", getClass().getSimpleName() + " Parsed " + newList.size() + " categories");

			// Saving also prunes categories missing from this list, so an empty "d.list" removes
			// all stored categories and their features.
			didDownloadFeatureCategories(newList);

			// Clear cache
			res.clearCacheAndLocalFile();
		}
	}
	@Override
	public void urlAssetValidateFile(UrlAsset urlAsset, File tmpFile) {
	}

	// #######################################
	// Implementation of UrlAssetRequestDelegate

	@Override
	public HttpRequestBase urlAssetWillSendRequest(UrlAsset asset, URI uri) {
		// The catalog is sent as a JSON POST unless the catalogUrlMethod setting says otherwise;
		// for other methods or other assets this returns null.
		HttpRequestBase request = null;
		if (asset == this.catalogAsset) {

			// POST?
			String method = Config.getConfigString("catalogUrlMethod", "POST");
			if ("POST".equalsIgnoreCase(method)) {
				request = HttpUtil.makeJsonPost(uri, (JSONObject) null, (String) null);
			}
		}

		return request;
	}

	// #######################################

	public class FeatureSaver extends ObjectProcessor<GGFeature> {

		/**
		 * Saves one layer's features as an ObjectProcessor: begin clears the layer inside a
		 * transaction, process inserts one feature per call, and end commits unless begin failed.
		 * Because endTransaction without setTransactionSuccessful rolls back, a failed run keeps
		 * the old features.
		 */
		String layerId;
		ContentValues vals;
		boolean failed = false;
		int insCnt = 0;
		/**
		 * Time spent inserting runs from startTime to endTime, and endTime to the end of end() is
		 * the commit time; both are logged.
		 */
		long startTime = 0;
		long endTime = 0;

		public FeatureSaver(String layerId) {
			this.layerId = layerId;
		}
		@Override
		public void begin() {

			this.startTime = System.currentTimeMillis();

			// Debug
			Log.i("DSCC", getClass().getSimpleName() + " Saving features of layer " + this.layerId);

			// Check parameters
			if (this.layerId == null || this.layerId.length() == 0) {
				this.failed = true;
				return;
			}

			this.failed = false;

			try {
				open();

				// Clear old features
				this.endTime = this.startTime;
				db.beginTransaction();
				db.delete("FEATURE", "LAYER_ID = ?", new String[] {this.layerId});

				// Reuse values to improve performance
				this.vals = new ContentValues();

			} catch(Exception ex) {
				this.failed = true;
			}
		}
		@Override
		public void end() {

			this.endTime = System.currentTimeMillis();
			if (db != null) {

				// Commit
				if (!this.failed) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
			long finishTime = System.currentTimeMillis();

			// Debug
			Log.i("DSCC", getClass().getSimpleName() + " Inserted " + this.insCnt + " features of layer "+ this.layerId + " in " + ((this.endTime - this.startTime) / 1000.0) + " + " + ((finishTime - this.endTime) / 1000.0) + "s");
		}

		@Override
		public boolean process(int index, GGFeature feature) {

			// The feature's layer ID is overwritten with this saver's layer, so all inserted rows
			// belong to the layer that begin cleared.
			feature.setLayerId(this.layerId);

			// Insert
			this.vals.put("FID", feature.getFid());
			this.vals.put("LAYER_ID", feature.getLayerId());
			this.vals.put("LOCATION_ID", feature.getLocationId());
			this.vals.put("SOURCE_TABLE", feature.getSourceTable());
			// Features without a point are stored with NULL coordinates; getFeature and
			// getFeatures then read zero and treat the feature as having no location.
			this.vals.put("MAP_X", feature.getPoint() == null ? null : feature.getPoint().getX());
			this.vals.put("MAP_Y", feature.getPoint() == null ? null : feature.getPoint().getY());
			this.vals.put("NAME_TC", feature.getName() == null ? null : feature.getName().getValueTc());
			this.vals.put("NAME_SC", feature.getName() == null ? null : feature.getName().getValueSc());
			this.vals.put("NAME_EN", feature.getName() == null ? null : feature.getName().getValueEn());
			this.vals.put("NAME_PT", feature.getName() == null ? null : feature.getName().getValuePt());
			// Accent-stripped copies are what getFeatures matches against, while the plain name
			// columns are kept for display.
			this.vals.put("NAME_EN_SEARCH", StringUtil.stripAccents(feature.getName() == null ? null : feature.getName().getValueEn()));
			this.vals.put("NAME_PT_SEARCH", StringUtil.stripAccents(feature.getName() == null ? null : feature.getName().getValuePt()));
			this.vals.put("OPTIONS", feature.getOptionsXml());
			this.vals.put("ADDRESSES", feature.getAddressesJsonString());
			this.vals.put("ADDRESSES_SEARCH", feature.getAddressesSearchText());

			db.insert("FEATURE", null, this.vals);

			// Count
			this.insCnt++;

			// Always returns true, so processing is never stopped from here.
			return true;
		}
	}
}
