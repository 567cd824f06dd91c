/*
 * Keeps downloaded tile images in a local SQLite table keyed by tile key, along with download
 * time, last access time and byte size. saveTile inserts or updates a tile, and getTile reads one
 * and can refresh its access time. houseKeep sums the sizes and deletes the least recently
 * accessed tiles until the total fits a limit. Every public method is synchronized on the store.
 * Each opens its own database handle and closes it before returning, except the overloads that
 * take the caller's database.
 */
package mo.gov.dscc.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.StringUtil;

public class GGTileStore
	extends SQLiteOpenHelper
{	
	public static final String DatabaseName = "Tiles";
	
	public static final int DatabaseVersion = 1;
	
	public static final String TilesTable = "tiles";
	
	/**
	 * The enum names are used as column names through toString(), so renaming a constant renames a
	 * column and needs a schema change.
	 */
	public enum Columns {
		downloaded, fileSize, image, lastAccessed, tileKey
	}
	
	public GGTileStore(Context context) {
		super(context, DatabaseName, null, DatabaseVersion);
	}

	
	/**
	 * The caller owns db, and this method does not close it. Values are read by position, so the
	 * read order must match the cols array, and the image column is requested only when withImage
	 * is true. Returns null when no row has the key.
	 */
	public synchronized GGTile getTile(SQLiteDatabase db, String tileKey, boolean withImage, boolean updateLastAccessTime) {
		Cursor cursor = null;
		GGTile tile = null;
		try {
			String[] cols;
			if (withImage) {
				cols = new String[] { Columns.tileKey.toString(), Columns.downloaded.toString(), Columns.lastAccessed.toString(), Columns.fileSize.toString(), Columns.image.toString() };
			} else {
				cols = new String[] { Columns.tileKey.toString(), Columns.downloaded.toString(), Columns.lastAccessed.toString(), Columns.fileSize.toString() };
			}
			cursor = db.query(TilesTable, cols, Columns.tileKey.toString() + "=?", new String[] { tileKey }, null, null, null, null);
	    	if ((cursor != null) && cursor.moveToFirst()) {
	    		tile = new GGTile();
	    		int i = 0;
	    		tile.tileKey = cursor.getString(i++);
	    		tile.downloaded = cursor.getLong(i++);
	    		tile.lastAccessed = cursor.getLong(i++);
	    		tile.fileSize = cursor.getLong(i++);
	    		if (withImage) {
	    			tile.image = cursor.getBlob(i++);
	    		}
	    		if (updateLastAccessTime) {
	    			// Needs a writable db, which is why the other overload opens a writable
	    			// database when this flag is set.
	    			touchTile(db, tile.tileKey);
	    		}
	    	}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return tile;
	}

	public synchronized GGTile getTile(String tileKey, boolean withImage, boolean updateLastAccessTime) {
		SQLiteDatabase db;
		if (updateLastAccessTime) {
			db = getWritableDatabase();
		} else {
			db = getReadableDatabase();
		}
		try {
			return getTile(db, tileKey, withImage, updateLastAccessTime);
		} finally {
			db.close();
		}
	}

	public synchronized long getTotalTileSize() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		long ret = 0;
		String sizeQuery = "SELECT SUM(" + Columns.fileSize.toString() + ") FROM " + TilesTable;
		try {
			cursor = db.rawQuery(sizeQuery, null);
	    	if ((cursor != null) && cursor.moveToFirst()) {
	    		ret = cursor.getLong(0);
	    	}
		} finally {
			db.close();
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * Example: maxSize 100, total 250, and tiles from oldest to newest of sizes 80, 90 and 60. The
	 * first batch deletes the 80 tile (170 left) and the 90 tile (80 left), then stops, keeping
	 * the 60 tile.
	 */
	public synchronized void houseKeep(long maxSize) {
		long totalSize = getTotalTileSize();
		Log.i("DSCC", "Current cache size: " + StringUtil.formatSize(totalSize) + " Max size: " + StringUtil.formatSize(maxSize));
		if (totalSize >= maxSize) {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = null;
			try {
				String[] cols = new String[] { Columns.tileKey.toString() , Columns.fileSize.toString() };
				cursor = db.query(TilesTable, cols, null, null, null, null, Columns.lastAccessed.toString() + " ASC", null);
				if (cursor != null) {
					// Each pass collects up to 100 keys, deletes them in one statement and
					// requeries. The requery reruns the ordered query, so the next pass starts at
					// the new oldest row.
					while (totalSize > maxSize) {
						ArrayList<String> delKeys = new ArrayList<String>();
						int current = 0, max = 100;
						// Delete least recently accessed tiles in batches of at most max rows
						while (cursor.moveToNext() && (totalSize > maxSize) && (current++ < max)) {
							int i = 0;
							String key = cursor.getString(i++);
							long fileSize = cursor.getLong(i++);
							totalSize -= fileSize;
							delKeys.add(key);
							Log.i("DSCC", "Delete tile " + key);
						}
						// An empty batch means the cursor ran out of rows while the total is still
						// over the limit. Breaking here stops an endless loop.
						if (delKeys.size() == 0) {
							break;
						}
						// The IN list gets one parameter per key, so each key is bound as a value
						// rather than written into the SQL text.
						String sql = "DELETE FROM " + TilesTable + " WHERE " + Columns.tileKey.toString() + " IN (" + StringUtil.repeat("?", delKeys.size(), ",") + ")";
						db.execSQL(sql, delKeys.toArray(new String[ delKeys.size() ]));
						cursor.requery();
					}
				}
			} finally {
				db.close();
				if ((cursor != null) && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		String CREATE_TILES_TABLE =
				"CREATE TABLE " + TilesTable + " (" +
				Columns.tileKey.toString() + " VARCHAR(100) PRIMARY KEY, " +
				Columns.downloaded.toString() + " INTEGER, " +
				Columns.lastAccessed.toString() + " INTEGER, " +
				Columns.fileSize.toString() + " INTEGER, " +
				Columns.image.toString() + " BLOB)";
		db.execSQL(CREATE_TILES_TABLE);
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every cached tile before recreating the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TilesTable);
		onCreate(db);
	}
	
	/**
	 * Works as an upsert by key: an existing row is updated, otherwise a new row is inserted. Both
	 * paths set downloaded and lastAccessed to now and fileSize to image.length, so image must not
	 * be null. The existence check skips the image and leaves the access time alone.
	 */
	public synchronized void saveTile(String tileKey, byte[] image) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			GGTile tile = getTile(db, tileKey, false, false);
			if (tile != null) {
				ContentValues values = new ContentValues();
				values.put(Columns.downloaded.toString(), System.currentTimeMillis());
				values.put(Columns.lastAccessed.toString(), System.currentTimeMillis());
				values.put(Columns.fileSize.toString(), image.length);
				values.put(Columns.image.toString(), image);
				db.update(TilesTable, values, Columns.tileKey.toString() + " = ?", new String[] { tileKey });
			} else {
				ContentValues values = new ContentValues();
				values.put(Columns.tileKey.toString(), tileKey);
				values.put(Columns.downloaded.toString(), System.currentTimeMillis());
				values.put(Columns.lastAccessed.toString(), System.currentTimeMillis());
				values.put(Columns.fileSize.toString(), image.length);
				values.put(Columns.image.toString(), image);
				db.insert(TilesTable, null, values);
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Changes only lastAccessed, which moves the tile to the back of houseKeep's eviction order.
	 * An unknown key updates no row. db must be writable and stays open.
	 */
	public synchronized void touchTile(SQLiteDatabase db, String tileKey) {
		ContentValues values = new ContentValues();
		values.put(Columns.lastAccessed.toString(), System.currentTimeMillis());
		db.update(TilesTable, values, Columns.tileKey.toString() + " = ?", new String[] { tileKey });
	}
}
