/*
 * Keeps bookmarks and the folders that group them in an SQLite database on the device, created and
 * migrated through SQLiteOpenHelper. Most operations come in pairs: a public method opens a
 * database, calls the overload that takes a SQLiteDatabase, and closes the database afterwards, so
 * several steps can share one open database. The Folder and Bookmark enums name the columns, give
 * their SQL types, and create or extend the two tables. The active folder id is kept in the app
 * settings rather than in the database, and getActiveFolderId fills it on demand by taking the
 * first folder by seq or by creating a default one. Thumbnails and the full image are stored as
 * blobs and are read only when a caller asks for them.
 */
package mo.gov.dscc.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.bytecode.opencsv.CSVReader;

import com.bethecoder.ascii_table.ASCIITable;
import com.bethecoder.ascii_table.impl.CollectionASCIITableAware;
import com.esri.core.geometry.Point;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Strings;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.SQLiteUtil;

/**
 * The seq values order folders and bookmarks in every list query, and each new row gets one more
 * than the current maximum.
 */
public class GGBookmarkStore extends SQLiteOpenHelper {

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database, which adds
	 * whatever tables and columns the enums list but the database lacks.
	 */
	public static final int DatabaseVersion = 2;

	public static final String DatabaseName = "Bookmark";

	public GGBookmarkStore(Context context) {
		super(context, DatabaseName, null, DatabaseVersion);
	}

	/**
	 * Opens and closes its own writable database; onUpgrade already holds one and calls the
	 * overload instead.
	 */
	private GGBookmarkFolder createDefaultFolder() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return createDefaultFolder(db);
		} finally {
			db.close();
		}
	}

	/**
	 * Inserts a folder named from the string resource key, points every bookmark row at it
	 * whatever folder that row had, and makes it the active folder. During an upgrade this gathers
	 * bookmarks that predate the folderId column into one folder.
	 */
	private GGBookmarkFolder createDefaultFolder(SQLiteDatabase db) {
		GGBookmarkFolder fld = new GGBookmarkFolder();
		fld.setName(Strings.getString("bookmark.defaultFolderName"));
		saveFolder(db, fld);

		// There is no WHERE clause, so this update touches all rows in the bookmark table.
		db.execSQL("UPDATE " + Bookmark.table
				+ " SET " + Bookmark.folderId + " = ?",
				new String[] {String.valueOf(fld.folderId)});
		setActiveFolderId(fld.folderId);
		return fld;
	}

	public synchronized boolean deleteBookmark(long bookmarkId) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return deleteBookmark(db, bookmarkId);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns true whether or not a row with that id existed, because execSQL reports no row
	 * count.
	 */
	public synchronized boolean deleteBookmark(SQLiteDatabase db, long bookmarkId) {
		String sql = "DELETE FROM "+ Bookmark.table + " WHERE " + Bookmark.bookmarkId.toString() + " = ?";
		db.execSQL(sql, new String[] { Long.toString(bookmarkId) });
		return true;
	}

	public synchronized boolean deleteFolder(long folderId) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return deleteFolder(db, folderId);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns false when fewer than two folders exist or the list could not be read, so the last
	 * folder is never removed. Otherwise it returns true even if no folder has that id.
	 */
	public boolean deleteFolder(SQLiteDatabase db, long folderId) {
		boolean ret = true;
		List<GGBookmarkFolder> folders = getFolders(db);
		if (folders == null || folders.size() <= 1) {
			ret = false;
		} else {
			// Bookmarks are deleted first, so none is left pointing at a folder row that is gone.
			db.execSQL("DELETE FROM "+ Bookmark.table + " WHERE " + Bookmark.folderId.toString() + " = ?",
					new String[] { Long.toString(folderId)});
			db.execSQL("DELETE FROM "+ Folder.table + " WHERE " + Folder.folderId.toString() + " = ?",
					new String[] { Long.toString(folderId)});
			// Setting the value to 0 and then reading it makes getActiveFolderId take the first
			// remaining folder by seq and store its id.
			if (getActiveFolderId() == folderId) {
				setActiveFolderId(0);
				getActiveFolderId();
			}
		}
		return ret;
	}

	/**
	 * Prints both tables as text tables for debugging. Each table has its own try block, so a
	 * failure while reading one still lets the other print.
	 */
	public void dumpContents(SQLiteDatabase db) {
		// Dump the bookmark folder table
		try {
			List<GGBookmarkFolder> folders = getFolders(db);
			ASCIITable.getInstance().printTable(new CollectionASCIITableAware<GGBookmarkFolder>(folders, 
					"folderId", "seq", "name"));
		} catch (Exception e) {
			Log.e("DSCC", "!!! Error reading folder table", e);
		}

		// Dump the bookmarks
		try {
			// Uses the overload with no folder filter, so bookmarks from every folder appear,
			// ordered by seq and without blobs.
			List<GGBookmark> bookmarks = getBookmarks(db, false, false, false);
			ASCIITable.getInstance().printTable(new CollectionASCIITableAware<GGBookmark>(bookmarks, 
					"bookmarkId", "folderId", "seq", "name", "desc"));
		} catch (Exception e) {
			Log.e("DSCC", "!!! Error reading bookmark table", e);
		}
	}

	/**
	 * Loads image blobs into a bookmark that is already loaded. The query asks only for columns
	 * that were requested and are still null on the object. Example: with all three flags true and
	 * only the image already loaded, it asks for thumb44Data and thumb72Data and reads them back
	 * at cursor indexes 0 and 1.
	 */
	public synchronized void fetchImage(GGBookmark bm, boolean withThumb44, boolean withThumb72, boolean withImage) {
		if (bm != null) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = null;
			try {
				// Decide which fields it is necessary to read from the database
				boolean doThumb44 = withThumb44 && bm.getThumb44Data() == null;
				boolean doThumb72 = withThumb72 && bm.getThumb72Data() == null;
				boolean doImage = withImage && bm.getImageData() == null;

				ArrayList<String> cols = new ArrayList<String>();
				if (doThumb44) cols.add(Bookmark.thumb44Data.toString());
				if (doThumb72) cols.add(Bookmark.thumb72Data.toString());
				if (doImage) cols.add(Bookmark.imageData.toString());

				// There is nothing to read when every requested blob is already present or none
				// was requested; the database is still opened and closed.
				if (cols.size() != 0) {
					String colums[] = cols.toArray(new String[cols.size()]);

					cursor = db.query(Bookmark.table, colums,
							Bookmark.bookmarkId + "=?",
							new String[] { Long.toString(bm.getBookmarkId()) },
							null, null, null, "1");
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// n walks the cursor columns in the order the names were added to
							// cols, so these checks must stay in step with the ones above.
							int n = 0;
							if (doThumb44) {
								bm.setThumb44Data(cursor.getBlob(n));
								n++;
							}
							if (doThumb72) {
								bm.setThumb72Data(cursor.getBlob(n));
								n++;
							}
							if (doImage) {
								bm.setImageData(cursor.getBlob(n));
								n++;
							}
						}
					}
				}

			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				db.close();
			}
		}
	}

	public GGBookmarkFolder getActiveFolder() {
		long id = getActiveFolderId();
		return getFolder(id);
	}

	/**
	 * A zero in the setting means no active folder is stored. The fallback takes the first folder
	 * from getFolders, which is the one with the lowest seq, or creates the default folder when
	 * none exist. It then saves that id back, so later calls read it directly.
	 */
	public long getActiveFolderId() {
		long ret = GeoGuide.getSettings().getLong("ActiveFolderId", 0);
		if (ret == 0) {
			List<GGBookmarkFolder> folders = getFolders();
			GGBookmarkFolder fld = null;
			if (folders != null && folders.size() > 0) {
				fld = folders.get(0);
			} else {
				fld = createDefaultFolder();
			}
			ret = fld.folderId;
			setActiveFolderId(ret);
		}
		return ret;
	}

	public synchronized GGBookmark getBookmark(long bookmarkId, boolean withThumb44, boolean withThumb72, boolean withImage) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getBookmark(db, bookmarkId, withThumb44, withThumb72, withImage);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns null for id 0 without querying, and null when no row matches; saveBookmark relies on
	 * this to choose between update and insert. The nine fixed columns are always read, and each
	 * blob column only when its flag is set; otherwise that field stays null.
	 */
	public synchronized GGBookmark getBookmark(SQLiteDatabase db, long bookmarkId, boolean withThumb44, boolean withThumb72, boolean withImage) {
		GGBookmark ret = null;
		if (bookmarkId != 0) {
			Cursor cursor = null;
			try {
				ArrayList<String> cols = new ArrayList<String>();
				cols.add(Bookmark.bookmarkId.toString());
				cols.add(Bookmark.createDate.toString());
				cols.add(Bookmark.desc.toString());
				cols.add(Bookmark.locationX.toString());
				cols.add(Bookmark.locationY.toString());
				cols.add(Bookmark.name.toString());
				cols.add(Bookmark.seq.toString());
				cols.add(Bookmark.updateDate.toString());
				cols.add(Bookmark.folderId.toString());

				if (withThumb44) {
					cols.add(Bookmark.thumb44Data.toString());
				}
				if (withThumb72) {
					cols.add(Bookmark.thumb72Data.toString());
				}
				if (withImage) {
					cols.add(Bookmark.imageData.toString());
				}

				String colums[] = cols.toArray(new String[cols.size()]);

				cursor = db.query(Bookmark.table, colums, 
						Bookmark.bookmarkId + "=?", 
						new String[] {Long.toString(bookmarkId)}, 
						null, null, null, "1");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int n = 0;
						// Built with 0 and then filled from the cursor in the exact column order
						// of cols.
						ret = new GGBookmark(0L);
						ret.bookmarkId = cursor.getLong(n++);
						ret.createDate = cursor.getLong(n++);
						ret.desc = cursor.getString(n++);
						// Java evaluates arguments left to right, so locationX (index 3) becomes x
						// and locationY (index 4) becomes y.
						ret.location = new Point(
								cursor.getDouble(n++),
								cursor.getDouble(n++));
						ret.name = cursor.getString(n++);
						ret.seq = cursor.getInt(n++);
						ret.updateDate = cursor.getLong(n++);
						ret.folderId = cursor.getLong(n++);
						if (withThumb44) {
							ret.thumb44Data = cursor.getBlob(n++);
						}
						if (withThumb72) {
							ret.thumb72Data = cursor.getBlob(n++);
						}
						if (withImage) {
							ret.imageData = cursor.getBlob(n++);
						}
					}
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return ret;
	}

	public synchronized List<GGBookmark> getBookmarks(long folderId, boolean withThumb44, boolean withThumb72, boolean withImage) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getBookmarks(db, folderId, withThumb44, withThumb72, withImage);
		} finally {
			db.close();
		}
	}

	/**
	 * Lists the bookmarks of every folder ordered by seq alone, so seq values from different
	 * folders interleave. Returns an empty list when no rows exist, and null only if the query
	 * gives no cursor.
	 */
	public synchronized List<GGBookmark> getBookmarks(SQLiteDatabase db, boolean withThumb44, boolean withThumb72, boolean withImage) {
		List<GGBookmark> ret = null;

		Cursor cursor = null;
		try {
			ArrayList<String> cols = new ArrayList<String>();
			cols.add(Bookmark.bookmarkId.toString());
			cols.add(Bookmark.createDate.toString());
			cols.add(Bookmark.desc.toString());
			cols.add(Bookmark.locationX.toString());
			cols.add(Bookmark.locationY.toString());
			cols.add(Bookmark.name.toString());
			cols.add(Bookmark.seq.toString());
			cols.add(Bookmark.updateDate.toString());
			cols.add(Bookmark.folderId.toString());

			if (withThumb44) {
				cols.add(Bookmark.thumb44Data.toString());
			}
			if (withThumb72) {
				cols.add(Bookmark.thumb72Data.toString());
			}
			if (withImage) {
				cols.add(Bookmark.imageData.toString());
			}

			String colums[] = cols.toArray(new String[cols.size()]);

			cursor = db.query(Bookmark.table, colums, 
					null, null, null, null, 
					Bookmark.seq.toString(), null);

			if (cursor != null) {
				ret = new ArrayList<GGBookmark>();
				while (cursor.moveToNext()) {
					int n = 0;
					GGBookmark rec = new GGBookmark(0L);
					rec.bookmarkId = cursor.getLong(n++);
					rec.createDate = cursor.getLong(n++);
					rec.desc = cursor.getString(n++);
					rec.location = new Point(
							cursor.getDouble(n++),
							cursor.getDouble(n++));
					rec.name = cursor.getString(n++);
					rec.seq = cursor.getInt(n++);
					rec.updateDate = cursor.getLong(n++);
					rec.folderId = cursor.getLong(n++);
					if (withThumb44) {
						rec.thumb44Data = cursor.getBlob(n++);
					}
					if (withThumb72) {
						rec.thumb72Data = cursor.getBlob(n++);
					}
					if (withImage) {
						rec.imageData = cursor.getBlob(n++);
					}

					ret.add(rec);
				}
				Log.i("DSCC", "Listing bookmarks, " + ret.size() + " records found.");
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Same column layout and reading order as the unfiltered overload, but limited to one folder
	 * and ordered by seq within it.
	 */
	public synchronized List<GGBookmark> getBookmarks(SQLiteDatabase db, long folderId,
			boolean withThumb44, boolean withThumb72, boolean withImage) {
		List<GGBookmark> ret = null;

		Cursor cursor = null;
		try {
			ArrayList<String> cols = new ArrayList<String>();
			cols.add(Bookmark.bookmarkId.toString());
			cols.add(Bookmark.createDate.toString());
			cols.add(Bookmark.desc.toString());
			cols.add(Bookmark.locationX.toString());
			cols.add(Bookmark.locationY.toString());
			cols.add(Bookmark.name.toString());
			cols.add(Bookmark.seq.toString());
			cols.add(Bookmark.updateDate.toString());
			cols.add(Bookmark.folderId.toString());

			if (withThumb44) {
				cols.add(Bookmark.thumb44Data.toString());
			}
			if (withThumb72) {
				cols.add(Bookmark.thumb72Data.toString());
			}
			if (withImage) {
				cols.add(Bookmark.imageData.toString());
			}

			String colums[] = cols.toArray(new String[cols.size()]);

			cursor = db.query(Bookmark.table, colums,
					Bookmark.folderId + "=?", new String[] {String.valueOf(folderId)},
					null, null,
					Bookmark.seq.toString(), null);

			if (cursor != null) {
				ret = new ArrayList<GGBookmark>();
				while (cursor.moveToNext()) {
					int n = 0;
					GGBookmark rec = new GGBookmark(0L);
					rec.bookmarkId = cursor.getLong(n++);
					rec.createDate = cursor.getLong(n++);
					rec.desc = cursor.getString(n++);
					rec.location = new Point(
							cursor.getDouble(n++),
							cursor.getDouble(n++));
					rec.name = cursor.getString(n++);
					rec.seq = cursor.getInt(n++);
					rec.updateDate = cursor.getLong(n++);
					rec.folderId = cursor.getLong(n++);
					if (withThumb44) {
						rec.thumb44Data = cursor.getBlob(n++);
					}
					if (withThumb72) {
						rec.thumb72Data = cursor.getBlob(n++);
					}
					if (withImage) {
						rec.imageData = cursor.getBlob(n++);
					}

					ret.add(rec);
				}
				Log.i("DSCC", "Listing bookmarks, " + ret.size() + " records found.");
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return ret;
	}

	public synchronized GGBookmarkFolder getFolder(long folderId) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getFolder(db, folderId);
		} finally {
			db.close();
		}
	}

	/**
	 * Id 0 short-circuits to null, which saveFolder treats as a folder that still has to be
	 * inserted.
	 */
	public synchronized GGBookmarkFolder getFolder(SQLiteDatabase db, long folderId) {
		GGBookmarkFolder ret = null;

		if (folderId != 0) {
			Cursor cursor = null;
			try {
				// The cursor is read by position, so this array and the assignments below must
				// keep the same order.
				Folder[] columns = new Folder[] {
						Folder.folderId, Folder.name, Folder.seq, Folder.createDate, Folder.updateDate};
				cursor = db.query(Folder.table, Folder.toStrings(columns),
						Folder.folderId.toString() + "=?", new String[] {Long.toString(folderId)},
						null, null, null, "1");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int n = 0;
						ret = new GGBookmarkFolder();
						ret.folderId = cursor.getLong(n++);
						ret.name = cursor.getString(n++);
						ret.seq = cursor.getInt(n++);
						ret.createDate = cursor.getLong(n++);
						ret.updateDate = cursor.getLong(n++);
					}
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return ret;
	}
	
	public synchronized List<GGBookmarkFolder> getFolders() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getFolders(db);
		} finally {
			db.close();
		}
	}

	/**
	 * Ordered by seq, so the first element is the folder that getActiveFolderId falls back to.
	 * Returns an empty list when the table is empty.
	 */
	public synchronized List<GGBookmarkFolder> getFolders(SQLiteDatabase db) {
		List<GGBookmarkFolder> ret = null;

		Cursor cursor = null;
		try {
			Folder[] columns = new Folder[] {
					Folder.folderId, Folder.name, Folder.seq, Folder.createDate, Folder.updateDate};
			cursor = db.query(Folder.table, Folder.toStrings(columns), 
					null, null, null, null,
					Folder.seq.toString(), null);
			if (cursor != null) {
				ret = new ArrayList<GGBookmarkFolder>();
				while (cursor.moveToNext()) {
					int n = 0;
					GGBookmarkFolder rec = new GGBookmarkFolder();
					rec.folderId = cursor.getLong(n++);
					rec.name = cursor.getString(n++);
					rec.seq = cursor.getInt(n++);
					rec.createDate = cursor.getLong(n++);
					rec.updateDate = cursor.getLong(n++);

					ret.add(rec);
				}
				Log.i("DSCC", "Listing folders, " + ret.size() + " records found.");
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Returns one more than the highest seq in the folder; for example, seq values 1, 2 and 5 give
	 * 6. With no rows, MAX yields NULL, and the result is 1 when getInt reads that NULL as 0.
	 */
	public synchronized int getNextBookmarkSeq(SQLiteDatabase db, long folderId) {
		int ret = 1;
		Cursor cursor = db.rawQuery("SELECT MAX(seq) FROM " + Bookmark.table + " WHERE " + Bookmark.folderId + " = ?", 
				new String[] {String.valueOf(folderId)});
		if (cursor != null && cursor.moveToFirst()) {
			ret = cursor.getInt(0) + 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Same rule as for bookmarks, taken across the whole folder table.
	 */
	public synchronized int getNextFolderSeq(SQLiteDatabase db) {
		int ret = 1;
		Cursor cursor = db.rawQuery("SELECT MAX(seq) FROM " + Folder.table, null);
		if (cursor != null && cursor.moveToFirst()) {
			ret = cursor.getInt(0) + 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Rows run without a transaction. Rows saved before an exception stay saved, and the exception
	 * is rethrown as an IOException.
	 */
	public void importBookmarks(CSVReader reader, GGBookmarkFolder fld) throws IOException {
		// A null reader or folder makes the call do nothing.
		if (reader != null && fld != null) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				// seq restarts at 1 for each import and counts only the rows that fromCsv
				// accepted; rows for which it returns null are skipped.
				int seq = 1;
				String[] nextLine;
				try {
					while ((nextLine = reader.readNext()) != null) {
						GGBookmark record = GGBookmark.fromCsv(nextLine, fld.getFolderId());
						if (record != null) {
							record.setSeq(seq++);
							saveBookmark(db, record);
						}
					}
				} catch (Exception e) {
					// Any failure, including a parse error, reaches the caller as an IOException,
					// and the outer finally still closes the database.
					throw new IOException(e);
				}
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Expects a top-level JSON object and reads only the array under the key "bookmarks", skipping
	 * the value of every other key. Each element is parsed by GGBookmark.JsonAdapter, moved into
	 * fld and saved. Errors are printed and swallowed, so elements saved before a failure remain
	 * and the caller is not told.
	 */
	public void importBookmarks(JsonReader jr, GGBookmarkFolder fld) {
		if (jr != null && fld != null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(GGBookmark.class, new GGBookmark.JsonAdapter());
			Gson gson = gsonBuilder.create();

			SQLiteDatabase db = getWritableDatabase();
			try {
				int seq = 1;
				try {
					jr.beginObject();
					while (jr.hasNext()) {
						if (jr.nextName().equals("bookmarks")) {
							jr.beginArray();
							while (jr.hasNext()) {
								GGBookmark record = gson.fromJson(jr, GGBookmark.class);
								if (record != null) {
									record.setFolderId(fld.getFolderId());		// Assign current folder ID
									record.setSeq(seq++);		// Assign next sequence number
									saveBookmark(db, record);
								}
							}
						} else {
							jr.skipValue();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				db.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("DSCC", "Creating bookmark database");
		Folder.createTable(db);
		Bookmark.createTable(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Create any missing tables
		Set<String> tables = SQLiteUtil.getTableNames(db, SQLiteUtil.StringFilter.LowerCase);
		
		// Locale.US keeps the lowercasing independent of the device language.
		if (!tables.contains(Folder.table.toLowerCase(Locale.US))) {
			Folder.createTable(db);
		}

		if (!tables.contains(Bookmark.table.toLowerCase(Locale.US))) {
			Bookmark.createTable(db);
		}
		
		// Add missing bookmark columns, and create a default folder
		// if the folder column was added.
		List<Bookmark> addedCols = Bookmark.addMissingColumns(db);
		// A newly added folderId column means existing bookmarks have no folder, so a default
		// folder is created and all of them are moved into it.
		if (addedCols != null && addedCols.contains(Bookmark.folderId)) {
			createDefaultFolder(db);
		}
		
		// Detect other column changes
		Folder.addMissingColumns(db);
	}
	
	/**
	 * Returns the same object, changed in place with the id, seq and dates that the overload sets.
	 */
	public synchronized GGBookmark saveBookmark(GGBookmark bookmark) {
		if (bookmark != null) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				saveBookmark(db, bookmark);
			} finally {
				db.close();
			}
		}
		return bookmark;
	}

	/**
	 * Chooses update or insert by looking the id up, so an id of 0, or one with no row, leads to
	 * an insert. updateDate is stamped on every save and createDate only on insert, so an update
	 * leaves the stored createDate alone.
	 */
	public synchronized GGBookmark saveBookmark(SQLiteDatabase db, GGBookmark bookmark) {
		if (bookmark != null) {
			bookmark.setUpdateDate(System.currentTimeMillis());

			ContentValues values = new ContentValues();

			values.put(Bookmark.folderId.toString(), bookmark.getFolderid());
			values.put(Bookmark.desc.toString(), bookmark.getDesc());
			values.put(Bookmark.imageData.toString(), bookmark.getImageData());
			Point p = bookmark.getLocation();
			// A missing location is stored as 0,0 rather than NULL.
			values.put(Bookmark.locationX.toString(), p == null ? 0 : bookmark.getLocation().getX());
			values.put(Bookmark.locationY.toString(), p == null ? 0 : bookmark.getLocation().getY());
			values.put(Bookmark.name.toString(), bookmark.getName());
			values.put(Bookmark.seq.toString(), bookmark.getSeq());
			values.put(Bookmark.thumb44Data.toString(), bookmark.getThumb44Data());
			values.put(Bookmark.thumb72Data.toString(), bookmark.getThumb72Data());
			values.put(Bookmark.updateDate.toString(), bookmark.getUpdateDate());

			GGBookmark dbBookmark = getBookmark(db, bookmark.getBookmarkId(), false, false, false);
			if (dbBookmark != null) {
				Log.i("DSCC", "Updating bookmark " + bookmark.getBookmarkId());
				db.update(Bookmark.table, values, Bookmark.bookmarkId.toString() + "=?",
						new String[] {Long.toString(bookmark.getBookmarkId())});
			} else {
				// An insert replaces the caller's seq and appends after the folder's last
				// bookmark; for example, a folder whose highest seq is 3 gets 4.
				bookmark.setSeq(getNextBookmarkSeq(db, bookmark.getFolderId()));
				values.put(Bookmark.seq.toString(), bookmark.getSeq());

				bookmark.setCreateDate(System.currentTimeMillis());
				values.put(Bookmark.createDate.toString(), bookmark.getCreateDate());

				// bookmarkId is left out of values, so SQLite assigns the INTEGER PRIMARY KEY. The
				// returned row id, or -1 if the insert failed, is written back to the object.
				long id = db.insert(Bookmark.table, null, values);
				bookmark.setBookmarkId(id);
				Log.i("DSCC", "Inserted bookmark " + id);
			}
		}
		return bookmark;
	}

	public synchronized GGBookmarkFolder saveFolder(GGBookmarkFolder folder) {
		if (folder != null) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				saveFolder(db, folder);
			} finally {
				db.close();
			}
		}
		return folder;
	}

	/**
	 * Same update-or-insert rule as saveBookmark, keyed on folderId; an inserted folder goes after
	 * all existing folders by seq.
	 */
	public synchronized GGBookmarkFolder saveFolder(SQLiteDatabase db, GGBookmarkFolder folder) {
		if (folder != null) {
			folder.setUpdateDate(System.currentTimeMillis());

			ContentValues values = new ContentValues();

			// These Bookmark constants give the names name, seq and updateDate, which are also
			// column names in the folder table.
			values.put(Bookmark.name.toString(), folder.getName());
			values.put(Bookmark.seq.toString(), Long.valueOf(folder.getSeq()));
			values.put(Bookmark.updateDate.toString(), folder.getUpdateDate());

			GGBookmarkFolder dbFolder = getFolder(db, folder.getFolderId());
			if (dbFolder != null) {
				Log.i("DSCC", "Updating folder " + folder.getFolderId());
				db.update(Folder.table, values, Folder.folderId.toString() + "=?",
						new String[] {Long.toString(folder.getFolderId())});
			} else {
				folder.setSeq(getNextFolderSeq(db));
				values.put(Folder.seq.toString(), Long.valueOf(folder.getSeq()));

				folder.setCreateDate(System.currentTimeMillis());
				values.put(Folder.createDate.toString(), folder.getCreateDate());

				long id = db.insert(Folder.table, null, values);
				folder.setFolderId(id);
				Log.i("DSCC", "Inserted folder " + id);
			}
		}
		return folder;
	}

	/**
	 * Storing 0 clears the choice, so the next getActiveFolderId picks or creates a folder.
	 */
	public void setActiveFolderId(long folderId) {
		GeoGuide.getSettings().edit().putLong("ActiveFolderId", folderId).commit();
	}

	/**
	 * Writes only the seq column of each listed bookmark, one UPDATE per item with no transaction.
	 * An entry whose id has no row changes nothing.
	 */
	public void updateBookmarksSeq(List<GGBookmark> saveList) {
		if (saveList != null && saveList.size() != 0) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				for (GGBookmark bm : saveList) {
					ContentValues values = new ContentValues();
					values.put(Bookmark.seq.toString(), bm.getSeq());
					db.update(Bookmark.table, values, Bookmark.bookmarkId.toString() + "=?",
							new String[] {Long.toString(bm.getBookmarkId())});
				}
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Same as updateBookmarksSeq, applied to the seq column of the folder table.
	 */
	public void updateFoldersSeq(List<GGBookmarkFolder> saveList) {
		if (saveList != null && saveList.size() != 0) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				for (GGBookmarkFolder fld : saveList) {
					ContentValues values = new ContentValues();
					values.put(Folder.seq.toString(), Long.valueOf(fld.getSeq()));
					db.update(Folder.table, values, Folder.folderId.toString() + "=?",
							new String[] {Long.toString(fld.getFolderId())});
				}
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Each constant is a folder column: its name, taken through toString, is the column name, and
	 * def is its SQL type. Renaming a constant therefore renames the column that the code reads
	 * and writes.
	 */
	public enum Folder {
		createDate("INTEGER"),
		folderId("INTEGER PRIMARY KEY"),
		name("TEXT"),
		seq("INTEGER"),
		updateDate("INTEGER");
		String def;
		
		Folder(String def) {
			this.def = def;
		}
		
		/**
		 * For example, seq gives "seq INTEGER" and folderId gives "folderId INTEGER PRIMARY KEY".
		 */
		public String columnDef() {
			return this.toString() + " " + def;
		}
		
		/**
		 * Returns null rather than an empty list when nothing was added, so callers test for null.
		 * Columns are added in enum declaration order.
		 */
		public static List<Folder> addMissingColumns(SQLiteDatabase db) {
			List<Folder> addedColumns = null;
			Set<String> cols = SQLiteUtil.getColumnNames(db, table, SQLiteUtil.StringFilter.LowerCase);
			for (Folder col : Folder.values()) {
				if (!cols.contains(col.toString().toLowerCase(Locale.US))) {
					db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col.columnDef());
					if (addedColumns == null) {
						addedColumns = new ArrayList<Folder>();
					}
					addedColumns.add(col);
				}
			}
			return addedColumns;
		}
		/**
		 * folderId is listed first; the order here does not matter to the readers, which always
		 * name their columns.
		 */
		public static void createTable(SQLiteDatabase db) {
			String SQL = "CREATE TABLE " + table + " ("
					+ folderId.columnDef() + ", "
					+ createDate.columnDef() + ", "
					+ name.columnDef() + ", "
					+ seq.columnDef() + ", "
					+ updateDate.columnDef() + ")";
			db.execSQL(SQL);
		}
		public static String table = "folder";
		/**
		 * Maps constants to column names for query projections; null in gives null out.
		 */
		public static String[] toStrings(Folder... cols) {
			String[] ret = null;
			if (cols != null) {
				ret = new String[cols.length];
				for (int i = 0; i < cols.length; i++) {
					ret[i] = cols[i].toString();
				}
			}
			return ret;
		}
	}

	/**
	 * Bookmark columns, handled the same way as Folder; locationX and locationY together hold one
	 * map point.
	 */
	public enum Bookmark {	
		bookmarkId("INTEGER PRIMARY KEY"),
		createDate("INTEGER"),
		desc("TEXT"),
		folderId("INTEGER"),
		imageData("BLOB"),
		// single point location
		locationX("REAL"),
		locationY("REAL"),
		name("TEXT"),
		seq("INTEGER"),
		thumb44Data("BLOB"),
		thumb72Data("BLOB"),
		updateDate("INTEGER");
		String def;
		
		Bookmark(String def) {
			this.def = def;
		}
		
		public String columnDef() {
			return this.toString() + " " + def;
		}
		
		/**
		 * Same null-when-nothing-added rule as Folder.addMissingColumns; onUpgrade checks the
		 * result for folderId.
		 */
		public static List<Bookmark> addMissingColumns(SQLiteDatabase db) {
			List<Bookmark> addedColumns = null;
			Set<String> cols = SQLiteUtil.getColumnNames(db, table, SQLiteUtil.StringFilter.LowerCase);
			for (Bookmark col : Bookmark.values()) {
				if (!cols.contains(col.toString().toLowerCase(Locale.US))) {
					db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col.columnDef());
					if (addedColumns == null) {
						addedColumns = new ArrayList<Bookmark>();
					}
					addedColumns.add(col);
				}
			}
			return addedColumns;
		}
		public static void createTable(SQLiteDatabase db) {
			String SQL = "CREATE TABLE " + table + " ("
					+ bookmarkId.columnDef() + ", "
					+ folderId.columnDef() + ", "
					+ createDate.columnDef() + ", "
					+ desc.columnDef() + ", "
					+ imageData.columnDef() + ", "
					+ locationX.columnDef() + ", "
					+ locationY.columnDef() + ", "
					+ name.columnDef() + ", "
					+ seq.columnDef() + ", "
					+ thumb44Data.columnDef() + ", "
					+ thumb72Data.columnDef() + ", "
					+ updateDate.columnDef() + ")";
			db.execSQL(SQL);
		}
		public static String table = "bookmark";
		public static String[] toStrings(Bookmark... cols) {
			String[] ret = null;
			if (cols != null) {
				ret = new String[cols.length];
				for (int i = 0; i < cols.length; i++) {
					ret[i] = cols[i].toString();
				}
			}
			return ret;
		}
	}	
}
