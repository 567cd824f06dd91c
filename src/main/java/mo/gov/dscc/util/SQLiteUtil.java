package mo.gov.dscc.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SQLiteUtil
{
  public static class ColumnInfo
  {
    public int cid;
    public String name;
    public String type;
    public boolean notNull;
    public String defaultValue;
    public int primaryKey;
  }

  public static enum StringFilter
  {
    LowerCase,
    None,
    UpperCase
  }

  public static List<ColumnInfo> getColumnInfos(SQLiteDatabase db, String table)
  {
    List<ColumnInfo> ret = null;
    Cursor cur = null;

    try {
      ret = new ArrayList<ColumnInfo>();
      cur = db.rawQuery("PRAGMA table_info( " + table + " )", null);
      String cols[] = cur.getColumnNames();
      ColumnInfo ci;

      while (cur.moveToNext()) {
        ci = new ColumnInfo();
        for (int i = 0; i < cols.length; ++i) {
          String col = cols[i];
          if (col.equals("cid")) {
            ci.cid = cur.getInt(i);
          } else if (col.equals("name")) {
            ci.name = cur.getString(i);
          } else if (col.equals("type")) {
            ci.type = cur.getString(i);
          } else if (col.equals("notnull")) {
            ci.notNull = cur.getInt(i) != 0;
          } else if (col.equals("dflt_value")) {
            ci.defaultValue = cur.getString(i);
          } else if (col.equals("pk")) {
            ci.primaryKey = cur.getInt(i);
          }
        }
        ret.add(ci);
      }
    } catch (Exception e) {
      // Errors are logged and the rows gathered so far are returned, so the list is never null.
      Log.e("DSCC", "!!! Error getting table info", e);
    } finally {
      if (cur != null) {
        cur.close();
      }
    }

    return ret;
  }

  public static Set<String> getColumnNames(SQLiteDatabase db, String table, StringFilter filter)
  {
    Set<String> ret = new HashSet<String>();
    List<ColumnInfo> cols = getColumnInfos(db, table);
    String name;

    if (cols != null) {
      for (ColumnInfo col : cols) {
        name = col.name;
        // Locale.US keeps case conversion independent of the device locale; folding can merge
        // names that differ only in case into one set entry.
        if (filter == StringFilter.LowerCase) {
          name = name.toLowerCase(Locale.US);
        }
        if (filter == StringFilter.UpperCase) {
          name = name.toUpperCase(Locale.US);
        }
        ret.add(name);
      }
    }

    return ret;
  }

  public static Set<String> getTableNames(SQLiteDatabase db, StringFilter filter)
  {
    Set<String> ret = new HashSet<String>();
    // May include SQLite's internal sqlite_sequence table when some table uses AUTOINCREMENT.
    Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

    if (cur != null) {
      String name;
      while (cur.moveToNext()) {
        name = cur.getString(0);
        if (filter == StringFilter.LowerCase) {
          name = name.toLowerCase(Locale.US);
        }
        if (filter == StringFilter.UpperCase) {
          name = name.toUpperCase(Locale.US);
        }
        ret.add(name);
      }
      cur.close();
    }

    return ret;
  }
}
