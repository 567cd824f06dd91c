/*
 * Shared store that fetches the offline map list through a UrlAsset, turns it into GGOfflineMap
 * objects, and publishes the list, the last error and the loading flag through kvo and a
 * notification. It also builds every on-disk path for a map: the map folder with its info.json,
 * and version folders "v<n>" holding info.json, config.json, status.json and a tile tree.
 * loadOfflineMaps starts the download on downloadExecutor. The validate callbacks parse the JSON,
 * reject anything that is not an object, and stash the result in the asset's userInfo. When data
 * becomes available, loadOfflineMapsFromAsset reuses that result, parseOfflineMaps merges the
 * entries into map objects, and didLoadOfflineMaps publishes them.
 */
package mo.gov.dscc.offlineMap;

import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Settings;
import mo.gov.dscc.exception.GGDownloadException;
import mo.gov.dscc.util.Executor;
import mo.gov.dscc.util.JavaQuery;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.UrlAsset;

/**
 * 離線地圖管理員
 */
public class GGOfflineMapStore implements UrlAsset.UrlAssetDelegate, UrlAsset.UrlAssetDataObserver {

    /**
     * 載入離線地圖完成的事件名稱
     */
    public static final String GGOfflineMapsDidLoadNotification = "GGOfflineMapsDidLoadNotification";

    /**
     * Volatile lets the double-checked locking in defaultStore hand other threads a fully
     * constructed instance.
     */
    private static volatile GGOfflineMapStore store = null;

    /**
     * 屬性改變事件的來源
     */
    public final KvoSource kvo = new KvoSource(this);

    /**
     * 離線地圖資源
     */
    private UrlAsset offlineMapsAsset;
    /**
     * 離線地圖列表
     */
    private List<GGOfflineMap> offlineMaps;
    /**
     * 離線地圖資源發生的錯誤
     */
    private Exception error;
    /**
     * 是否正在載入離線地圖中
     */
    private boolean offlineMapsLoading;

    /**
     * 下載離線地圖資源的容器
     */
    private Executor downloadExecutor = new Executor(3);
    /**
     * 解壓離線地圖資源的容器
     */
    private Executor extractExecutor = new Executor(1);

    /**
     * 取得離線地圖管理員的共用實體
     * @return 離線地圖管理員
     */
    public static GGOfflineMapStore defaultStore() {
        if (store == null) {
            synchronized (GGOfflineMapStore.class) {
                if (store == null) {
                    store = new GGOfflineMapStore();
                }
            }
        }
        return store;
    }

    /**
     * 載入離線地圖完成
     * @param newList 離線地圖的序列
     */
    private void didLoadOfflineMaps(final List<GGOfflineMap> newList) {
        // If the new list holds the same objects in the same order, nothing has changed, so the
        // settings check and setters are skipped and only the notification is sent.
        // parseOfflineMaps reuses loaded objects, so an unchanged list passes this check.
        if (newList != null && offlineMaps != null && newList.size() == offlineMaps.size()) {
            boolean allSame = true;
            final int n = newList.size();
            for (int i=0;i<n;i++) {
                GGOfflineMap om1 = newList.get(i);
                GGOfflineMap om2 = offlineMaps.get(i);
                if (om1 != om2) { allSame = false; break; }
            }
            if (allSame) {
                NotificationCenter.getDefaultNotificationCenter().postNotification(GGOfflineMapsDidLoadNotification, this, null);
                return;
            }
        }
        String activeOfflineMap = Settings.getActiveOfflineMap();
        boolean found = false;
        if (newList != null) {
            for (GGOfflineMap map : newList) {
                if (TextUtils.equals(map.getIdentifier(), activeOfflineMap)) {
                    found = true;
                    break;
                }
            }
        }
        // If the active map is no longer listed, or the list is null, offline map use is turned
        // off and the active id is cleared so no missing map stays selected.
        if (!found) {
            Settings.setOfflineMapEnabled(false);
            Settings.setActiveOfflineMap(null);
        }
        setOfflineMaps(newList);
        setError(null);
        NotificationCenter.getDefaultNotificationCenter().postNotification(GGOfflineMapStore.GGOfflineMapsDidLoadNotification, this, null);
    }

    /**
     * 取得使用中的離線地圖
     * @return 離線地圖
     */
    public GGOfflineMap getActiveOfflineMap() {
        return getOfflineMap(Settings.getActiveOfflineMap());
    }

    /**
     * 取得下載離線地圖資源的容器
     * @return 容器
     */
    public Executor getDownloadExecutor() {
        return downloadExecutor;
    }

    /**
     * 取得離線地圖資源的錯誤
     * @return 錯誤
     */
    public Exception getError() {
        return error;
    }

    /**
     * 取得解壓離線地圖資源的容器
     * @return 容器
     */
    public Executor getExtractExecutor() {
        return extractExecutor;
    }

    /**
     * 取得離線地圖的設定檔
     * @param mapId 地圖Id
     * @param version 版本
     * @return 檔案
     */
    public File getFileForOfflineMapConfig(String mapId, final int version) {
        File ret = getFolderForOfflineMapVersion(mapId, version);
        return ret == null ? null : new File(ret, "config.json");
    }

    /**
     * 取得離線地圖的資訊檔
     * @param mapId 地圖Id
     * @return 檔案
     */
    public File getFileForOfflineMapInfo(String mapId) {
        File ret = getFolderForOfflineMap(mapId);
        return ret == null ? null : new File(ret, "info.json");
    }

    /**
     * 取得離線地圖指定版本的資訊檔
     * @param mapId 離線地圖識別符
     * @param version 版本
     * @return 檔案
     */
    public File getFileForOfflineMapInfo(String mapId, final int version) {
        File ret = getFolderForOfflineMapVersion(mapId, version);
        return ret == null ? null : new File(ret, "info.json");
    }

    /**
     * 取的離線地圖列表的檔案
     * @return 檔案
     */
    public File getFileForOfflineMapList() {
        File ret = GeoGuide.getFile("OfflineMap", "list.json", false, true);
        return ret;
    }

    /**
     * 取得指定離線地圖的狀態
     * @param mapId 地圖Id
     * @param version 版本
     * @return 檔案
     */
    public File getFileForOfflineMapStatus(String mapId, int version) {
        File ret = getFolderForOfflineMapVersion(mapId, version);
        return ret == null ? null : new File(ret, "status.json");
    }

    /**
     * 取得離線地圖的單一瓦片檔案
     * @param mapId 地圖Id
     * @param version 版本
     * @param level 圖層
     * @param column 行號
     * @param row 列號
     * @return 瓦片檔案
     */
    public File getFileForOfflineMapTile(String mapId, int version, int level, int column, int row) {
        if (TextUtils.isEmpty(mapId)) return null;
        File ret = getFileForOfflineMapTileFolder(mapId, version);
        if (ret != null) {
            // Example: level 5, row 26, column 255 gives L05/R0000001a/C000000ff.png. The level is
            // two decimal digits, and the row and column are eight zero-padded hex digits.
            File levelDir = new File(ret, String.format("L%02d", level));
            File rowDir = new File(levelDir, String.format("R%08x", row));
            return new File(rowDir, String.format("C%08x.png", column));
        }
        return null;
    }

    /**
     * 取得離線地圖的瓦片資料夾
     * @param mapId 地圖Id
     * @param version 版本
     * @return 檔案
     */
    public File getFileForOfflineMapTileFolder(String mapId, int version) {
        if (mapId == null || TextUtils.isEmpty(mapId)) return null;
        File ret = getFolderForOfflineMapVersion(mapId, version);
        return new File(ret, "tile");
    }

    /**
     * 取得離線地圖的資料夾
     * @param mapId 地圖Id
     * @return 檔案
     */
    public File getFolderForOfflineMap(String mapId) {
        if (mapId == null || TextUtils.isEmpty(mapId)) return null;
        return GeoGuide.getFile("OfflineMap", mapId, false, true);
    }

    /**
     * 取得指定離線地圖指定版本的資料夾
     * @param mapId 地圖Id
     * @param version 版本
     * @return 檔案
     */
    public File getFolderForOfflineMapVersion(String mapId, int version) {
        File ret = getFolderForOfflineMap(mapId);
        return ret == null ? null : new File(ret, "v"+version);
    }

    /**
     * 取得指定已載入的離線地圖
     * @param id 離線地圖識別符
     * @return 離線地圖
     */
    public GGOfflineMap getOfflineMap(String id) {
        if (offlineMaps != null) {
            for (GGOfflineMap m : offlineMaps) {
                if (TextUtils.equals(m.getIdentifier(), id)) return m;
            }
        }
        return null;
    }

    /**
     * 取得取得離線地圖列表的資源位置，未使用前呼叫 loadOfflineMaps 啟動讀取程序
     * @return 資源
     */
    public UrlAsset getOfflineMapAsset() {
        // The asset is created lazily, and only when the config has an "offlineMapsUrl"; otherwise
        // this returns null and loadOfflineMaps does nothing.
        if (offlineMapsAsset == null) {
            URL url = Config.getConfigUrl("offlineMapsUrl");
            if (url != null) {
                File file = getFileForOfflineMapList();
                final UrlAsset asset = new UrlAsset(this, url, file, null);
                asset.addDataObserver(this, true, false);
                asset.kvo.addObserver("downloadTask", new KvoObserver() {
                    @Override
                    public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
                        // The loading flag follows the asset's download task: true while a task
                        // exists, false once it is cleared.
                        setOfflineMapsLoading(newValue != null);
                    }
                }, false);
                offlineMapsAsset = asset;
            }
        }
        return offlineMapsAsset;
    }

    /**
     * 取得離線地圖列表
     * @return 離線地圖列表
     */
    public List<GGOfflineMap> getOfflineMaps() {
        return offlineMaps;
    }

    /**
     * 判斷是否有離線地圖的更新
     * @return true如果有
     */
    public boolean hasUpdates() {
        if (offlineMaps != null) {
            for (GGOfflineMap om : offlineMaps) {
                if (!om.isLatest()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判斷是否正在讀取
     * @return true如果正在讀取中
     */
    public boolean isOfflineMapsLoading() {
        return offlineMapsLoading;
    }

    /**
     * 開始載入離線地圖，會觸發事件
     */
    public void loadOfflineMaps() {
        UrlAsset asset = getOfflineMapAsset();
        if (asset != null) asset.download(true, downloadExecutor.getExecutor());
    }

    /**
     * 從資源載入離線地圖
     */
    public void loadOfflineMapsFromAsset() {
        final UrlAsset asset = getOfflineMapAsset();
        if (asset != null && asset.isDataAvailable()) {
            JavaQuery q;
            // The parse made during validation is reused when present, and removed afterwards so a
            // later load does not pick up an old result.
            if (asset.userInfo.get("result") instanceof JavaQuery) {
                q = (JavaQuery)asset.userInfo.get("result");
            } else {
                q = JavaQuery.parseJson(asset.getData());
            }
            asset.userInfo.remove("result");
            // getList yields the raw "maps" entries, and parseOfflineMaps skips any entry that is
            // not a map.
            List jsons = q.getList("maps");
            List<GGOfflineMap> maps = parseOfflineMaps(jsons);
            for (GGOfflineMap map : maps) {
                GGOfflineMapVersion v = map.getCurrentVersion();
                if (v != null) {
                    // Each current version rechecks its progress before the list is published.
                    v.checkProgress();// 檢查當前版本的進度
                }
            }
            didLoadOfflineMaps(maps);
        }
    }

    /**
     * 解析離線地圖列表
     * @param maps 離線地圖資訊
     * @return 離線地圖列表
     */
    private List<GGOfflineMap> parseOfflineMaps(final List<Map<String, Object>> maps) {
        List<GGOfflineMap> ret = new ArrayList<GGOfflineMap>();
        if (maps == null) return ret;
        // Several entries may share an id, each describing one version of the same map. The map
        // object is looked up first in the list being built, then among the loaded maps, so
        // existing objects and their observers are kept. Only then is a new one created, and an
        // entry with an empty id is dropped.
        for (Object obj : maps) {
            if (!(obj instanceof Map)) continue;
            Map<String, Object> map = (Map<String, Object>)obj;
            String id = MapUtil.getString(map, "id", null);
            GGOfflineMap m = null;
            for (GGOfflineMap om : ret) {
                if (TextUtils.equals(om.getIdentifier(), id)) { m = om; break; }
            }
            final boolean listed = m != null;
            if (m == null) {
                m = getOfflineMap(id);
            }
            if (m == null) {
                m = GGOfflineMap.create(map);
            }
            if (m != null) {
                GGOfflineMapVersion ver = GGOfflineMapVersion.create(map);
                // Each entry also becomes a version of its map; addVersion ignores a number
                // already registered, and the map is added to the result only once.
                m.addVersion(ver, map);
                if (!listed) ret.add(m);
            }
        }
        return ret;
    }

    /**
     * 選用最合適的離線地圖，以目前語言在離線地圖語言中的位置區分優先順序
     * @param offlineMaps 離線地圖列表
     * @return 離線地圖
     */
    protected GGOfflineMap pickBestOfflineMapByCurrentLanguage(final List<GGOfflineMap> offlineMaps) {
        final String language = Settings.getLanguageCode();
        ArrayList<GGOfflineMap> sortedOfflineMaps = new ArrayList<GGOfflineMap>();
        if (offlineMaps != null) {
            for (GGOfflineMap m : offlineMaps) {
                sortedOfflineMaps.add(m);
            }
        }
        Collections.sort(sortedOfflineMaps, new Comparator<GGOfflineMap>() {
            @Override
            public int compare(GGOfflineMap m1, GGOfflineMap m2) {
                String l1 = m1.getLanguage();
                String l2 = m2.getLanguage();
                // The sort key is where the current language code first appears in the map's
                // language string; a missing language or no match sorts last. Example: code "en",
                // map A "zh,en" gives 3 and map B "en" gives 0, so B is picked.
                int idx1 = l1 == null ? Integer.MAX_VALUE : l1.indexOf(language);
                int idx2 = l2 == null ? Integer.MAX_VALUE : l2.indexOf(language);
                if (idx1 < 0) idx1 = Integer.MAX_VALUE;
                if (idx2 < 0) idx2 = Integer.MAX_VALUE;
                if (idx1 < idx2) return -1;
                if (idx1 > idx2) return 1;
                if (m1.identifier != null && m2.identifier != null) {
                    // Ties are ordered by identifier in descending order, so among equal matches
                    // the highest identifier wins.
                    return m2.identifier.compareTo(m1.identifier);
                }
                return 0;
            }
        });
        return sortedOfflineMaps.size() > 0 ? sortedOfflineMaps.get(0) : null;
    }

    /**
     * 設定離線地圖的錯誤
     * @param error 錯誤
     */
    public void setError(Exception error) {
        final Exception oldValue = this.error;
        kvo.willChangeValueForKey("error", oldValue, error);
        this.error = error;
        kvo.didChangeValueForKey("error", oldValue, error);
    }

    /**
     * 設定離線地圖列表
     * @param offlineMaps 離線地圖列表
     */
    public void setOfflineMaps(List<GGOfflineMap> offlineMaps) {
        final List<GGOfflineMap> oldValue = this.offlineMaps;
        kvo.willChangeValueForKey("offlineMaps", oldValue, offlineMaps);
        this.offlineMaps = offlineMaps;
        kvo.didChangeValueForKey("offlineMaps", oldValue, offlineMaps);
    }

    /**
     * 設定是否正在讀取中
     * @param offlineMapsLoading 是否正在讀取中
     */
    private void setOfflineMapsLoading(boolean offlineMapsLoading) {
        // The old value is boxed so it can be passed as an object to the kvo events.
        final Boolean oldValue = this.offlineMapsLoading;
        kvo.willChangeValueForKey("offlineMapsLoading", oldValue, offlineMapsLoading);
        this.offlineMapsLoading = offlineMapsLoading;
        kvo.didChangeValueForKey("offlineMapsLoading", oldValue, offlineMapsLoading);
    }

    /**
     * 離線地圖資源可用
     * @param asset 資源
     */
    @Override
    public void urlAssetDataAvailabilityDidChange(final UrlAsset asset) {
        if (asset.isDataAvailable()) {
            loadOfflineMapsFromAsset();
        }
    }

    /**
     * 離線地圖資源發生錯誤
     * @param asset 資源
     */
    @Override
    public void urlAssetError(final UrlAsset asset) {
        // A failed download records a generic download error but keeps the current map list.
        setError(new GGDownloadException());
    }

    /**
     * 確認離線地圖資料有效
     * @param asset 資源
     * @param data 資料
     * @throws Exception 無效資料
     */
    @Override
    public void urlAssetValidateData(final UrlAsset asset, byte[] data) throws Exception {
        JavaQuery q = JavaQuery.parseJson(data);
        // Rejecting anything that is not a JSON object makes the asset refuse the download; the
        // parsed result is kept so loading does not parse it again.
        if (!q.isMap()) throw new Exception("Invalid map list");
        asset.userInfo.put("result", q);
    }

    /**
     * 確認離線地圖檔案有效
     * @param asset 資源
     * @param tmpFile 檔案
     * @throws Exception 無效檔案
     */
    @Override
    public void urlAssetValidateFile(final UrlAsset asset, File tmpFile) throws Exception {
        JavaQuery q = JavaQuery.parseJson(tmpFile);
        // The file path checks the downloaded file the same way as the byte path and stashes the
        // result under the same key.
        if (!q.isMap()) throw new Exception("Invalid map list");
        asset.userInfo.put("result", q);
    }

}
