/*
 * Tracks the versions of one offline map, keeping the current and latest version numbers in a
 * persisted info file in the map's folder, and the version objects in memory keyed by number. The
 * constructor loads that file and then resolves both versions through loadVersion, which reads a
 * version's own info.json and registers it through addVersion. addVersion writes each version's
 * info and config files once, makes the first version seen current, and raises the latest number
 * when a higher one arrives, firing kvo change events as it goes. updateToLatest moves current up
 * to latest, and clearOldVersions deletes version folders that are neither.
 */
package mo.gov.dscc.offlineMap;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.Map;

import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JavaQuery;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.PersistentKeyValueStore;
import mo.gov.dscc.util.TypeUtil;

/**
 * 離線地圖
 */
public class GGOfflineMap {

    /**
     * 屬性改變事件的來源
     */
    public final KvoSource kvo = new KvoSource(this);

    /**
     * 當前版本
     */
    GGOfflineMapVersion currentVersion;
    /**
     * 最新版本
     */
    GGOfflineMapVersion latestVersion;
    /**
     * 標識符
     */
    String identifier;
    /**
     * 保存當前及最新版本號的資訊檔
     */
    final PersistentKeyValueStore info;
    /**
     * 版本
     */
    final SparseArray<GGOfflineMapVersion> versions = new SparseArray<>();

    /**
     * 建立離線地圖
     * @param info 離線地圖資訊
     * @return 離線地圖
     */
    public static GGOfflineMap create(Map<String, Object> info) {
        // A map is built only when its info has a non-empty "id"; otherwise null is returned and
        // the caller skips the entry.
        JavaQuery jq = JavaQuery.create(info);
        String identifier = jq.getString("id");
        if (TextUtils.isEmpty(identifier)) return null;
        return new GGOfflineMap(identifier);
    }

    /**
     * Constructor
     * @param identifier 標識符
     */
    private GGOfflineMap(String identifier) {
        this.identifier = identifier;
        File infoFile = GGOfflineMapStore.defaultStore().getFileForOfflineMapInfo(identifier);
        info = new PersistentKeyValueStore(infoFile);
        // The stored numbers must be loaded before the two version loads below read them. Example:
        // info holds currentVersion 3 and latestVersion 5. loadVersion(3) reads v3/info.json, and
        // addVersion sees cv == 3 with no current object, so it fills currentVersion.
        // loadVersion(5) then fills latestVersion the same way.
        info.load();
        loadCurrentVersion();
        loadLatestVersion();
    }

    /**
     * 增加離線地圖版本
     * @param v 離線地圖版本
     * @param source 來源
     */
    public void addVersion(GGOfflineMapVersion v, Map<String, Object> source) {
        if (v == null) return;
        // Numbers below 1 count as no version, matching the cv < 1 and lv < 1 checks elsewhere; a
        // number that is already registered keeps its first object.
        if (v.version < 1) return;
        GGOfflineMapVersion exVersion = versions.get(v.version);
        if (exVersion != null) return;
        versions.put(v.version, v);
        File infoFile = v.getInfoFile();
        // The raw list entry is written to the version's info file only if that file does not
        // exist yet, so files already on disk are not overwritten. loadVersion passes a null
        // source, so nothing is written on that path.
        if (source != null && infoFile != null && !infoFile.isFile()) {
            PersistentKeyValueStore kvs = new PersistentKeyValueStore(infoFile);
            kvs.setValues(source);
            kvs.save();
        }
        File configFile = v.getConfigFile();

        if (v.getConfig() != null && configFile != null && !configFile.isFile()) {
            PersistentKeyValueStore kvs = new PersistentKeyValueStore(configFile);
            kvs.setValues(v.getConfig());
            kvs.save();
        }

        boolean needSave = false;
        int lv = info.$.getInt("latestVersion");
        int cv = info.$.getInt("currentVersion");
        // A stored current number below 1 means the map has no current version yet, so the first
        // version added becomes current and is saved.
        if (cv < 1) {
            // first time seen map
            info.$.setInt("currentVersion", v.version);
            setCurrentVersion(v);
            needSave = true;
        } else if (cv == v.version && currentVersion == null){
            setCurrentVersion(v);
        }

        // Example: cv 2, lv 2, and v3 is added. wasLatest is true, willBeLatest is false,
        // latestVersion becomes 3 and is saved, and isLatest observers see true change to false.
        if (v.version > lv) {
            boolean wasLatest = isLatest();
            boolean willBeLatest = info.$.getInt("currentVersion") == v.version;
            kvo.willChangeValueForKey("isLatest", wasLatest, willBeLatest);
            info.$.setInt("latestVersion", v.version);
            setLatestVersion(v);
            needSave = true;
            kvo.didChangeValueForKey("isLatest", wasLatest, willBeLatest);
        } else if (lv == v.version && latestVersion == null) {
            setLatestVersion(v);
        }
        if (needSave) info.save();
    }

    /**
     * 清理無效版本
     */
    public synchronized void clearOldVersions() {
        GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
        File dir = store.getFolderForOfflineMap(identifier);
        if (dir == null) return;
        int cv = info.$.getInt("currentVersion");
        int lv = info.$.getInt("latestVersion");
        File[] items = dir.listFiles();
        if (items == null) return;
        for (File item : items) {
            if (item.isDirectory() && item.getName().startsWith("v")) {
                // A folder name that is not "v" followed by a number converts to 0 and is skipped.
                // Example: cv 3, lv 5, folders v2, v3, v5 and vx; only v2 is deleted.
                int ver = TypeUtil.toInt(item.getName().substring(1), 0);
                if (ver < 1) continue;
                if (ver == cv) continue;
                if (ver == lv) continue;
                IOUtil.deleteRecursively(item);
            }
        }
    }

    /**
     * 取得當前版本
     * @return 離線地圖版本
     */
    public GGOfflineMapVersion getCurrentVersion() {
        return currentVersion;
    }

    /**
     * 取得標識符
     * @return 標識符
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * 取得語言
     * @return 語言碼
     */
    public String getLanguage() {
        return currentVersion == null ? null : currentVersion.getLanguage();
    }

    /**
     * 取得最新版本
     * @return 離線地圖版本
     */
    public GGOfflineMapVersion getLatestVersion() {
        return latestVersion;
    }

    /**
     * 取得指定版本
     * @param version 版本
     * @return 離線地圖版本
     */
    public GGOfflineMapVersion getVersion(int version) {
        return versions.get(version);
    }

    /**
     * 判斷是否為最新版本
     * @return true如果是最新版本
     */
    public boolean isLatest() {
        int cv = info.$.getInt("currentVersion");
        int lv = info.$.getInt("latestVersion");
        // This compares the stored numbers, not the objects, so a map with neither number set
        // (both 0) counts as latest.
        return cv == lv;
    }

    /**
     * 載入當前版本
     * @return 當前版本
     */
    public GGOfflineMapVersion loadCurrentVersion() {
        int cv = info.$.getInt("currentVersion");
        if (cv < 1) return null;
        return loadVersion(cv);
    }

    /**
     * 載入最新版本
     * @return 最新版本
     */
    public GGOfflineMapVersion loadLatestVersion() {
        int lv = info.$.getInt("latestVersion");
        if (lv < 1) return null;
        return loadVersion(lv);
    }

    /**
     * 載入指定版本
     * @param ver 版本
     * @return 離線地圖版本
     */
    protected GGOfflineMapVersion loadVersion(final int ver) {
        GGOfflineMapVersion ret = versions.get(ver);
        if (ret != null) return ret;
        File f = GGOfflineMapStore.defaultStore().getFileForOfflineMapInfo(identifier, ver);
        if (f == null || !f.isFile()) return null;
        // A cache miss parses the version's info.json and registers it through addVersion, which
        // can also set it as current or latest. If the parsed version is null, addVersion ignores
        // it and null is returned.
        JavaQuery query = JavaQuery.parseJson(f);
        ret = GGOfflineMapVersion.create(query.asMap());
        addVersion(ret, null);
        return ret;
    }

    /**
     * 設定當前版本
     * @param newValue 離線地圖版本
     */
    public synchronized void setCurrentVersion(GGOfflineMapVersion newValue) {
        final GGOfflineMapVersion oldValue = currentVersion;
        kvo.willChangeValueForKey("currentVersion", oldValue, newValue);
        currentVersion = newValue;
        kvo.didChangeValueForKey("currentVersion", oldValue, newValue);
    }

    /**
     * 設定標識符
     * @param identifier 標識符
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * 設定最新版本
     * @param newValue 離線地圖版本
     */
    public synchronized void setLatestVersion(GGOfflineMapVersion newValue) {
        final GGOfflineMapVersion oldValue = latestVersion;
        kvo.willChangeValueForKey("latestVersion", oldValue, newValue);
        latestVersion = newValue;
        kvo.didChangeValueForKey("latestVersion", oldValue, newValue);
    }

    /**
     * 取得離線地圖描述
     * @return 離線地圖描述文字
     */
    @Override
    public String toString() {
        return "Offline map: "+identifier;
    }

    /**
     * 更新離線地圖至最新版本
     */
    public void updateToLatest() {
        GGOfflineMapVersion lv = loadLatestVersion();
        GGOfflineMapVersion cv = loadCurrentVersion();
        if (cv == null || lv == null) return;
        // Nothing happens when either version cannot be loaded or current is already at or past
        // latest. After the switch isLatest is always true, so that is the value announced.
        if (cv.version >= lv.version) return;
        boolean wasLatest = isLatest();
        kvo.willChangeValueForKey("isLatest", wasLatest, true);
        // The new number is saved before the currentVersion change is announced, so anything
        // reading info during that change sees the updated current version.
        info.$.setInt("currentVersion", lv.version);
        info.save();
        setCurrentVersion(lv);
        kvo.didChangeValueForKey("isLatest", wasLatest, true);
    }

}
