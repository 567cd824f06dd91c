/*
 * Base for a SQLCipher-encrypted database used as a string key/value store in a KEY_VALUE table.
 * It also holds a metadata map, stored there as JSON under the key "meta". Subclasses supply the
 * file, the encryption key and a hook that runs after each open. getString and setString open the
 * database on demand. getStrings and the table and index name lookups do not open it and return
 * null while it is closed.
 */
package mo.gov.dscc.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class ObjectStore {

	protected SQLiteDatabase db;
	
	protected Map<String, Object> metaData;
	
	protected abstract void didOpenDatabase();
	
	public synchronized void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	protected abstract File getDatabaseFile();
	
	protected abstract String getEncryptionKey();
	
	/**
	 * Names come back upper-cased, so an index named my_idx appears as MY_IDX.
	 */
	public Set<String> getIndexNames() {
		return getStrings("sqlite_master", "upper(name) as idxName", "type='index'");
	}
	
	/**
	 * The map is cached after the first load, so changes to it are stored only when saveMetaData
	 * is called.
	 */
	public Map<String, Object> getMetaData() {
		if (metaData != null) {
			return metaData;
		} else {
			String metaDataJson = getString("meta");
			metaData = JSONUtil.toMap(metaDataJson);
			if (metaData == null && db != null && db.isOpen()) {
				// First time. Assume empty meta data
				metaData = new HashMap<String, Object>();
			}
			return metaData;
		}
	}
	
	public String getString(String key) {
		String ret = null;
		if (key != null && key.length() != 0) {
			open();
			Cursor cursor = db.query("KEY_VALUE", new String[] { "VALUE" }, "KEY_PATH = ?", new String[] { key }, null, null, null);
			if (cursor.moveToNext()) {
				ret = cursor.getString(0);
			}
			
			cursor.close();
		}
		return ret;
	}

	public Set<String> getStrings(String table, String col, String where) {
		Set<String> ret = null;
		if (table != null && table.length() != 0 && col != null && col.length() != 0 && db != null && db.isOpen()) {
			Cursor cursor = db.query(table, new String[] { col }, where, null, null, null, null);
			ret = new HashSet<String>();
			while (cursor.moveToNext()) {
				String value = cursor.getString(0);
				ret.add(value);
			}
			cursor.close();
		}
		return ret;
	}
	
	public Set<String> getTableNames() {
		return getStrings("sqlite_master", "upper(name) as tableName", "type='table'");
	}
	
	/**
	 * Can reopen after close(), because close sets db to null. didOpenDatabase runs after every
	 * open.
	 */
	public synchronized void open() {
		if (db == null || !db.isOpen()) {
			File dbFile = getDatabaseFile();
			db = SQLiteDatabase.openOrCreateDatabase(dbFile, getEncryptionKey(), null);
			didOpenDatabase();
		}
	}
	
	public void saveMetaData() {
		String json;
		if (metaData == null) {
			json = "{}";
		} else {
			json = JSONUtil.toString(metaData);
		}
		setString("meta", json);
	}
	
	public void setString(String key, String value) {
		if (key != null && key.length() != 0) {
			open();
			Log.i("DSCC", "Setting value for key '" + key + "'");
			ContentValues vals = new ContentValues();
			vals.put("KEY_PATH", key);
			vals.put("VALUE", value);
			// Replace on conflict makes this an upsert: writing an existing key overwrites its
			// value.
			db.insertWithOnConflict("KEY_VALUE", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
}
