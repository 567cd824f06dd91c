/*
 * Refreshes the bus route shape data in the app cache when the server copy is newer. run sends a
 * HEAD request and compares its Last-Modified header with the date given to the constructor. Only
 * then does it download the body, decrypt it, write it as a zip and unpack it into the cache's
 * shape folder. After a successful unpack it renames the extracted files, records the new date in
 * shared preferences and has MapActivity reload its route table, DBF data and shapes. Any
 * exception is caught and logged.
 */
package mo.gov.dscc.screens.map;

import android.app.Activity;
import android.content.SharedPreferences;

import com.esri.arcgisruntime.io.HttpResponseException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mo.gov.dscc.Config;
import mo.gov.dscc.util.BusRouteCsvFile;
import mo.gov.dscc.util.CryptoUtil;
import mo.gov.dscc.util.HttpUtil;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.Log;

class ShapeZipFileLoader implements Runnable {
    private MapActivity activity;
    /**
     * Expected in yyyy-MM-dd HH:mm:ss form, the same pattern run uses to parse it and to store the
     * new date.
     */
    private String currentDate;
    private String requestURL;
    private String targetFileName;

    public ShapeZipFileLoader(MapActivity activity, String currentDate, String targetFileName, String requestURL) {
        this.activity = activity;
        this.currentDate = currentDate;
        this.targetFileName = targetFileName;
        this.requestURL = requestURL;
    }

    /**
     * Renames each file in cache/shape whose name before the last dot equals fromFileName exactly,
     * keeping its extension and replacing any file already at the target. For example,
     * BUS_POLE.shp becomes bus_pole.shp, while BUS_POLE.shp.xml has base name BUS_POLE.shp and is
     * left alone, as are names without a dot.
     */
    private void renameFiles(String fromFileName, String toFileName) {
        File cacheDir = activity.getCacheDir();
        File dir = new File(cacheDir.getPath() + "/shape/");
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            final String fileExt;
            String fileName = file.getName();
            int p = fileName.lastIndexOf(".");
            if (p != -1) {
                fileExt = fileName.substring(p);
                fileName = fileName.substring(0, p);
            } else {
                fileExt = "";
            }
            if (fileExt.length() > 0 && fileName.equals(fromFileName)) {
                File file2 = new File(cacheDir.getPath() + "/shape/" + toFileName + fileExt);
                if (file2.exists()) {
                    file2.delete();
                }
                file.renameTo(file2);
            }
        }
    }

    @Override
    public void run() {
        try {
            String packageName = activity.getPackageName();
            SharedPreferences pref = activity.getSharedPreferences(packageName, Activity.MODE_PRIVATE);
            // check head for last update
            HttpUtil.getHead(URI.create(requestURL), response -> {
                // Nothing is downloaded unless the HEAD request answers 200 with a Last-Modified
                // header.
                if (response.getCode() != 200) return 0;
                String lastModified = HttpUtil.getFirstHeaderString(response, "Last-Modified");
                if (lastModified == null) return 0;
                // Last-Modified uses English day and month names, so parsing must not depend on
                // the device locale.
                SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                Date lastModifiedDate = fmt.parse(lastModified);
                File cacheDir = activity.getCacheDir();
                File file = new File(cacheDir.getPath() + "/" + targetFileName);
                File dir = new File(cacheDir.getPath() + "/shape/");
                // Any zip left from an earlier run is removed before a new one can be written.
                if (file.exists()) file.delete();
                SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Only a strictly newer server copy triggers the GET; an equal date does nothing.
                boolean update = lastModifiedDate.compareTo(fmt2.parse(currentDate)) > 0;
                if (update) {
                    HttpUtil.request(HttpUtil.Method.Get, URI.create(requestURL), null,
                            Config.getServiceHttpReferer(),
                            fileResponse -> {
                                if (fileResponse == null)
                                    throw new Exception("Could not get tile image response. URL=" + requestURL);
                                int code = fileResponse.getCode();
                                // Status 400 or above, or a missing body, fails the sync through
                                // the outer catch. Redirects also fail, carrying the Location
                                // header, because they are not followed here. Other codes apart
                                // from 200 are ignored.
                                if (code >= 400 || fileResponse.getEntity() == null) {
                                    throw new HttpResponseException(code, fileResponse.getReasonPhrase());
                                }
                                if (code == 301 || code == 302) { // handle redirect page
                                    String location = HttpUtil.getFirstHeaderString(fileResponse, "Location");
                                    throw new HttpResponseException(code, location);
                                }
                                if (code == 200) {
                                    // The body is read fully into memory and decrypted with the
                                    // bus route key to yield the zip bytes.
                                    byte[] encryptedData = IOUtil.read(fileResponse.getEntity().getContent());
                                    byte[] decrypted = CryptoUtil.decrypt(CryptoUtil.busRouteKey, encryptedData);
                                    // write zip file
                                    try (FileOutputStream os = new FileOutputStream(file)) {
                                        os.write(decrypted);
                                    }
                                    // Everything after this runs only if unzipping succeeds;
                                    // otherwise the zip stays on disk and the stored date is
                                    // unchanged.
                                    if (IOUtil.unzip(file, dir, null)) {
                                        renameFiles("BUS_POLE", "bus_pole");
                                        renameFiles("ROUTE_NETWORK", "route");
                                        // store the last update date
                                        SharedPreferences.Editor edit = pref.edit();
                                        // The date is saved only after the files are in place, so
                                        // a failed update is not recorded as done.
                                        edit.putString("busroute_date", fmt2.format(lastModifiedDate));
                                        edit.commit();
                                        // re-load BUS_ROUTE_SEQ.csv
                                        activity.networkIDTable
                                                = new BusRouteCsvFile(activity, "shape/BUS_ROUTE_SEQ.csv");
                                        // The route table is rebuilt from the unpacked CSV before
                                        // the DBF data and shapes are reloaded.
                                        activity.loadDBF();
                                        activity.loadAllShape();
                                        // delete zip file
                                        file.delete();
                                    }
                                }
                                return 0;
                            });
                }
                return 0;
            });
        } catch (Exception e) {
            Log.v("DSCC", "sync bus route:" + e.toString());
        }
    }

}
