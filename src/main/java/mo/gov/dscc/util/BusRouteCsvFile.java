/*
 * Loads a route CSV on a background thread into four lookup tables, then answers string lookups
 * keyed by route number, stop and direction. The constructor starts the load immediately, and
 * bIsReady turns true only after the whole file is read. Lookups made earlier may see partial
 * tables or empty results. routeLines and routeWhole collect comma-joined ID strings, while
 * routeNext and routePrev link each key to the key read after or before it within the same route
 * and direction.
 */
package mo.gov.dscc.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class BusRouteCsvFile {

    private Context mContext = null;
    private String fileName = "";
    /**
     * Declared volatile so callers on other threads see the flag written by the loader thread.
     */
    private volatile boolean bLoaded = false;
    private Hashtable<String, String> routeLines = new Hashtable<String, String>();
    private Hashtable<String, String> routeNext = new Hashtable<String, String>();
    private Hashtable<String, String> routePrev = new Hashtable<String, String>();
    /**
     * Hashtable methods are synchronized, so the loader thread can write while callers read.
     */
    private Hashtable<String, String> routeWhole = new Hashtable<String, String>();

    public BusRouteCsvFile(Context context, String fileName) {
        mContext = context;
        this.fileName = fileName;
        Thread load = new Thread(new loadCSVFile());
        load.start();
    }

    public boolean bIsReady() {
        return bLoaded;
    }

    /**
     * Keys join their parts with '|', so RNo 3 and RDir A give "3|A". A missing key yields an
     * empty string, not null.
     */
    public String getRouteAllNetworkIDs(String RNo, String RDir) {
        return routeWhole.containsKey(RNo+"|"+RDir)?routeWhole.get(RNo+"|"+RDir):"";
    }

    public String getRouteNetworkIDs(String RNo, String SID, String RDir) {
        return routeLines.containsKey(RNo+"|"+SID+"|"+RDir)?routeLines.get(RNo+"|"+SID+"|"+RDir):"";
    }

    /**
     * Follows routeNext to the key read after this one and returns that key's routeLines entry.
     * That entry always exists, because a key enters routeNext in the same pass that gives it
     * routeLines data.
     */
    public String getRouteNetworkIDsByPrevious(String RNo, String SID, String RDir) {
        String key = RNo+"|"+SID+"|"+RDir;
        return routeNext.containsKey(key)?routeLines.get(routeNext.get(key)):"";
    }

    /**
     * Follows routePrev to the key read before this one. That earlier key got its routeLines entry
     * before it was stored as prevKey.
     */
    public String getRouteNetworkIDsByNext(String RNo, String SID, String RDir) {
        String key = RNo+"|"+SID+"|"+RDir;
        return routePrev.containsKey(key)?routeLines.get(routePrev.get(key)):"";
    }

    public String getKeyByPrevious(String RNo, String SID, String RDir) {
        String key = RNo+"|"+SID+"|"+RDir;
        return routeNext.containsKey(key)?routeNext.get(key):"";
    }

    public String getKeyByNext(String RNo, String SID, String RDir) {
        String key = RNo+"|"+SID+"|"+RDir;
        return routePrev.containsKey(key)?routePrev.get(key):"";
    }

    private class loadCSVFile implements Runnable {
        @Override
        public void run() {
            try {
                BufferedReader streamReader = null;
                File cDir = mContext.getCacheDir();
                // A file of the same name in the cache directory takes precedence over the bundled
                // asset.
                File cFile = new File(cDir.getPath() + "/" + fileName);
                if (cFile.exists()) {
                    FileInputStream is = new FileInputStream(cFile);
                    streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                } else {
                    InputStream is = mContext.getAssets().open(fileName);
                    streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                }
                String inputStr;
                String[] ary;
                String RNo, RDir, SID="", prevRno="", prevRDir="", prevKey="", key;
                while (true) {
                    inputStr = streamReader.readLine();
                    if (inputStr == null) break;
                    // split drops trailing empty fields, so a row can be shorter than its CSV
                    // column count. The length checks below guard the indexes used.
                    ary = inputStr.split(",");
                    // A row is kept only if column 0 is non-empty, column 2 is a single letter A
                    // to D, and either column 4 is filled or, when more than six fields exist,
                    // column 6 is filled.
                    if (ary.length >= 6 && ary[0].trim().length() > 0 && ary[2].trim().matches("^[ABCD]$") && (ary[4].trim().length() > 0 || (ary.length > 6 && ary[6].trim().length() > 0))) {
                        RNo = ary[0].trim();
                        RDir = ary[2].trim();
                        // A row with column 4 filled only sets SID. The following rows without
                        // column 4 are filed under that SID until the next such row appears.
                        if (ary[4].trim().length() > 0) {
                            SID = ary[4].trim();
                        } else {
                            // Column 6 and the untrimmed column 3 are joined with '|' and appended
                            // to both the route-wide list and the per-SID list.
                            String nid = ary[6].trim()+"|"+ary[3];
                            if (nid.length() > 0) {
                                String kid = RNo+"|"+RDir;
                                if (routeWhole.containsKey(kid)) {
                                    String s = routeWhole.get(kid);
                                    s += ","+nid;
                                    routeWhole.put(kid,s);
                                } else {
                                    routeWhole.put(kid, nid);
                                }

                                key = RNo+"|"+SID+"|"+RDir;
                                // Links consecutive distinct keys of the same RNo and RDir. For
                                // example, rows under 7|S1|A followed by rows under 7|S2|A set
                                // routeNext[7|S1|A]=7|S2|A and routePrev[7|S2|A]=7|S1|A. A change
                                // of route or direction starts a new chain.
                                if (prevKey.length() > 0 && !prevKey.equals(key) && prevRno.equals(RNo) && prevRDir.equals(RDir)) {
                                    routeNext.put(prevKey, key);
                                    routePrev.put(key, prevKey);
                                }

                                if (routeLines.containsKey(key)) {
                                    String s = routeLines.get(key);
                                    s += ","+nid;
                                    routeLines.put(key,s);
                                } else {
                                    routeLines.put(key,nid);
                                }

                                prevKey = key;
                                prevRno = RNo;
                                prevRDir = RDir;
                            }
                        }
                    }
                }
                streamReader.close();
                // Any exception before this point leaves bLoaded false, so bIsReady never reports
                // true for that instance.
                bLoaded = true;
            } catch (Exception e) {
            }
		}
	}

}
