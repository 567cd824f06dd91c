/*
 * Keeps a local copy of the served news in one SQLite table. loadNews downloads on a background
 * executor, parses a JSON array, and saveNews makes the table match it in one transaction; it then
 * looks up the newest unread item and posts it on the main thread. Every read goes through
 * queryNews, which orders rows by publish date and maps columns by enum ordinal. The public
 * methods that touch the database, and the private saveNews and getNewestUnreadNews, are
 * synchronized on the store, so the worker and the screens do not interleave. Each of them opens
 * and closes the database itself.
 */
package mo.gov.dscc.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.Config;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.ThreadUtil;

/**
 * News items from the "newsUrl" config URL (a JSON array of news objects), kept in SQLite with the
 * date each was read. Lists are newest first and leave out expired items.
 */
public class GGNewsStore
	extends SQLiteOpenHelper
{
	/**
	 * Posted on the main thread after a download, with the newest unread item as info.
	 */
	public static final String GotNewsNotification = "GotNewsNotification";

	public static final String DatabaseName = "News";

	/**
	 * Raising this runs onUpgrade, which drops every stored row, including read dates.
	 */
	public static final int DatabaseVersion = 1;

	public static final String NewsTable = "news";

	/**
	 * Passed to IOUtil.download as its trial count.
	 */
	static final int MaxTrial = 3;

	/**
	 * queryNews asks for the columns in this declaration order and reads them back by ordinal, so
	 * a new column added here must also be added to the CREATE TABLE in onCreate.
	 */
	public enum Columns {
		localId, newsId, titleTc, titleSc, titleEn, titlePt, contentsTc, contentsSc, contentsEn, contentsPt,
		publishDate, expiryDate, createDate, updateDate, readDate
	}

	/**
	 * Not expired: no expiry date, or one still ahead. Takes the current time as its parameter.
	 */
	static final String NotExpired = "(" + Columns.expiryDate + " = 0 OR " + Columns.expiryDate + " > ?)";

	/**
	 * Sorts by publishDate, descending.
	 */
	static final String NewestFirst = Columns.publishDate + " DESC";

	public GGNewsStore(Context context) {
		super(context, DatabaseName, null, DatabaseVersion);
	}

	/**
	 * Marks the item read, once: a later display keeps the first read date.
	 */
	public synchronized void didReadNews(GGNews news) {
		// Already-read items return here without touching the database.
		if (news == null || news.getNewsId() == null || news.getReadDate() != 0) {
			return;
		}
		long now = System.currentTimeMillis();
		// The in-memory item is marked even when no row matches below.
		news.setReadDate(now);
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(Columns.readDate.toString(), now);
			// The "readDate = 0" condition keeps a stored read date even when this object was
			// loaded before another copy was marked read.
			db.update(NewsTable, values, Columns.newsId + " = ? AND " + Columns.readDate + " = 0", new String[] { news.getNewsId() });
		} finally {
			db.close();
		}
	}

	/**
	 * Null for a null or unknown id.
	 */
	public synchronized GGNews getNews(String newsId) {
		if (newsId == null) {
			return null;
		}
		// newsId is UNIQUE, so at most one row matches. Expired items are still found here, unlike
		// in getNewsList.
		List<GGNews> list = queryNews(Columns.newsId + " = ?", new String[] { newsId }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized List<GGNews> getNewsList() {
		// Expiry is compared with System.currentTimeMillis(), so expiry dates must be in
		// milliseconds for the filter to work.
		return queryNews(NotExpired, new String[] { String.valueOf(System.currentTimeMillis()) }, null);
	}

	/**
	 * The item after newsId in getNewsList() order (the next older one), or null.
	 */
	public GGNews getNext(String newsId) {
		return getNeighbour(newsId, 1);
	}

	/**
	 * The item before newsId in getNewsList() order (the next newer one), or null.
	 */
	public GGNews getPrevious(String newsId) {
		return getNeighbour(newsId, -1);
	}

	/**
	 * Each call queries the list again and searches it linearly. With the list A, B, C, getNext(B)
	 * gives C and getPrevious(A) gives null. An id that is expired or unknown also gives null.
	 */
	private GGNews getNeighbour(String newsId, int step) {
		if (newsId == null) {
			return null;
		}
		List<GGNews> list = getNewsList();
		for (int i = 0; i < list.size(); i++) {
			if (newsId.equals(list.get(i).getNewsId())) {
				int j = i + step;
				return j >= 0 && j < list.size() ? list.get(j) : null;
			}
		}
		return null;
	}

	/**
	 * Downloads the news on the download executor, stores it, then posts GotNewsNotification when
	 * there is an unread item.
	 */
	public void loadNews() {
		// Without a configured URL nothing is downloaded and no notification is posted.
		final URL url = Config.getConfigUrl("newsUrl");
		if (url == null) {
			Log.w("DSCC", "No news URL configured");
			return;
		}
		// Network and database work both run on the executor's thread, off the main thread.
		ThreadUtil.downloadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = IOUtil.download(url, MaxTrial);
					// A failed download ends the task quietly; the stored items stay as they were.
					if (data == null) {
						return;
					}
					// Parsing finishes before anything is saved, so a parse error reaches the
					// catch below with the table untouched.
					saveNews(parseNews(data));

					// Read after saving, so newly inserted items, which have a read date of 0,
					// count as unread.
					final GGNews news = getNewestUnreadNews();
					if (news != null) {
						ThreadUtil.postOnMainThread(new Runnable() {
							@Override
							public void run() {
								// The store is the sender and the item the info.
								NotificationCenter.getDefaultNotificationCenter().postNotification(GotNewsNotification, GGNewsStore.this, news);
							}
						});
					}
				} catch (Exception e) {
					Log.e("DSCC", "Failed to load news from " + url, e);
				}
			}
		});
	}

	private synchronized GGNews getNewestUnreadNews() {
		// Limit "1" together with NewestFirst picks the unread, unexpired item with the latest
		// publish date.
		List<GGNews> list = queryNews(Columns.readDate + " = 0 AND " + NotExpired,
				new String[] { String.valueOf(System.currentTimeMillis()) }, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		// newsId is UNIQUE, and saveNews relies on that to update an item in place.
		db.execSQL("CREATE TABLE " + NewsTable + " (" +
				Columns.localId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				Columns.newsId + " TEXT UNIQUE, " +
				Columns.titleTc + " TEXT, " +
				Columns.titleSc + " TEXT, " +
				Columns.titleEn + " TEXT, " +
				Columns.titlePt + " TEXT, " +
				Columns.contentsTc + " TEXT, " +
				Columns.contentsSc + " TEXT, " +
				Columns.contentsEn + " TEXT, " +
				Columns.contentsPt + " TEXT, " +
				Columns.publishDate + " INTEGER, " +
				Columns.expiryDate + " INTEGER, " +
				Columns.createDate + " INTEGER, " +
				Columns.updateDate + " INTEGER, " +
				Columns.readDate + " INTEGER)");
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Data is not migrated on upgrade; the table is refilled on the next loadNews.
		db.execSQL("DROP TABLE IF EXISTS " + NewsTable);
		onCreate(db);
	}

	private static List<GGNews> parseNews(byte[] data) throws IOException {
		List<GGNews> ret = new ArrayList<GGNews>();
		// Bytes are decoded as UTF-8, and lenient mode accepts JSON that the strict reader would
		// reject.
		JsonReader jr = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
		try {
			jr.setLenient(true);
			// The top level must be an array, or beginArray throws. Each GGNews.create call must
			// read exactly one element, or the loop and endArray fail.
			jr.beginArray();
			while (jr.hasNext()) {
				ret.add(GGNews.create(jr));
			}
			jr.endArray();
		} finally {
			jr.close();
		}
		return ret;
	}

	/**
	 * Rows in NewestFirst order; limit may be null.
	 */
	private List<GGNews> queryNews(String selection, String[] args, String limit) {
		List<GGNews> ret = new ArrayList<GGNews>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			// Columns are placed by ordinal, so each cursor index equals the enum ordinal used
			// below.
			String[] cols = new String[Columns.values().length];
			for (Columns col : Columns.values()) {
				cols[col.ordinal()] = col.toString();
			}
			// A null limit adds no LIMIT clause.
			cursor = db.query(NewsTable, cols, selection, args, null, null, NewestFirst, limit);
			while (cursor.moveToNext()) {
				GGNews news = new GGNews();
				news.setLocalId(cursor.getLong(Columns.localId.ordinal()));
				news.setNewsId(cursor.getString(Columns.newsId.ordinal()));
				news.setTitle(GGString.create(cursor, Columns.titleTc.ordinal(), Columns.titleSc.ordinal(),
						Columns.titleEn.ordinal(), Columns.titlePt.ordinal()));
				news.setContents(GGString.create(cursor, Columns.contentsTc.ordinal(), Columns.contentsSc.ordinal(),
						Columns.contentsEn.ordinal(), Columns.contentsPt.ordinal()));
				news.setPublishDate(cursor.getLong(Columns.publishDate.ordinal()));
				news.setExpiryDate(cursor.getLong(Columns.expiryDate.ordinal()));
				news.setCreateDate(cursor.getLong(Columns.createDate.ordinal()));
				news.setUpdateDate(cursor.getLong(Columns.updateDate.ordinal()));
				news.setReadDate(cursor.getLong(Columns.readDate.ordinal()));
				ret.add(news);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The database is closed after every query and opened again by the next one.
			db.close();
		}
		return ret;
	}

	/**
	 * Makes the table hold exactly the downloaded items. Items already stored keep their local id,
	 * create date and read date; items no longer served are removed.
	 */
	private synchronized void saveNews(List<GGNews> list) {
		// One timestamp is shared by every row saved in this batch.
		long now = System.currentTimeMillis();
		List<String> ids = new ArrayList<String>();
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				for (GGNews news : list) {
					// Items without an id are neither stored nor added to ids, so they do not keep
					// any row from being deleted.
					if (news == null || news.getNewsId() == null) {
						continue;
					}
					ids.add(news.getNewsId());

					ContentValues values = new ContentValues();
					values.put(Columns.newsId.toString(), news.getNewsId());
					// The four values of each GGString go to the four matching columns.
					values.put(Columns.titleTc.toString(), news.getTitle().valueTc);
					values.put(Columns.titleSc.toString(), news.getTitle().valueSc);
					values.put(Columns.titleEn.toString(), news.getTitle().valueEn);
					values.put(Columns.titlePt.toString(), news.getTitle().valuePt);
					values.put(Columns.contentsTc.toString(), news.getContents().valueTc);
					values.put(Columns.contentsSc.toString(), news.getContents().valueSc);
					values.put(Columns.contentsEn.toString(), news.getContents().valueEn);
					values.put(Columns.contentsPt.toString(), news.getContents().valuePt);
					values.put(Columns.publishDate.toString(), news.getPublishDate());
					values.put(Columns.expiryDate.toString(), news.getExpiryDate());
					values.put(Columns.updateDate.toString(), now);
					// Update comes first. When no row matches, createDate and readDate are added
					// and the row is inserted. On an update those two keys are absent from values,
					// so a stored item keeps its create date and read date.
					if (db.update(NewsTable, values, Columns.newsId + " = ?", new String[] { news.getNewsId() }) == 0) {
						values.put(Columns.createDate.toString(), now);
						values.put(Columns.readDate.toString(), 0L);
						db.insert(NewsTable, null, values);
					}
				}

				// An empty download, or one in which no item has an id, clears the whole table.
				if (ids.isEmpty()) {
					db.delete(NewsTable, null, null);
				} else {
					// One placeholder is made per id, so with three ids the clause holds three
					// placeholders, bound to those ids.
					db.delete(NewsTable, Columns.newsId + " NOT IN (" + StringUtil.repeat("?", ids.size(), ",") + ")",
							ids.toArray(new String[ids.size()]));
				}
				db.setTransactionSuccessful();
			} finally {
				// If any step threw, the transaction ends without being marked successful, which
				// rolls back every update, insert and delete from this batch.
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}
}
