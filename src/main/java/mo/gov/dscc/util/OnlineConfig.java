/*
 * Provides named remote configurations, each backed by a UrlAsset. get(name) builds an instance
 * once from a JSON settings resource and caches it in a static map, wiring the asset's remote URL,
 * local cache file and backup file. Each config registers itself as its asset's delegate and data
 * observer. Its validate hooks parse downloaded JSON, reject it when the validation key path is
 * absent, and store the parsed map on the asset as its model. When data availability changes, that
 * model, or a fresh parse of the raw bytes, becomes the SubstitutionMap that getString reads from.
 */
package mo.gov.dscc.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class OnlineConfig implements UrlAsset.UrlAssetDataObserver, UrlAsset.UrlAssetDelegate
{
  static Map<String, OnlineConfig> configs = new HashMap<String, OnlineConfig>();
  static OnlineConfig defaultConfig = null;

  public static OnlineConfig get(String name)
  {
    // Repeated calls with the same name return the cached instance, so the settings resource is
    // read only on the first request for each name.
    OnlineConfig ret = configs.get(name);

    if (ret != null) {
      return ret;
    }

    // Load data from config file
    InputStream is = OnlineConfig.class.getResourceAsStream("OnlineConfigSettings.txt");
    Map<String, Object> cfgDef = JSONUtil.toMap(is);
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Config settings for named config
    OnlineConfig config = new OnlineConfig();
    config.setName(name);
    // Settings are looked up as paths under configs/<name>, with '/' given as separator; for
    // example, name "main" reads configs/main/remote.
    config.setValidationKey(MapUtil.getString(cfgDef, "configs/" + name + "/validationKey", "/"));

    // Setup backup file
    String backup = MapUtil.getString(cfgDef, "configs/" + name + "/backup", "/");
    File backupFile = null;
    if (backup != null) {
      if (backup.startsWith("bundle://")) {
        URI uri = TypeUtil.toURI(backup);
        String path = uri.getPath();

        File copyDir = Storage.getDir("AssetsCopy", true, Storage.RootFolder.Internal);
        File copyFile = new File(copyDir, path);
        try {
          Storage.copyAssetToFile(path, copyFile);
          backupFile = copyFile;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        backupFile = TypeUtil.toFile(backup);
      }
    }

    // Setup local cache file (used to store downloaded config file)
    String local = MapUtil.getString(cfgDef, "configs/" + name + "/local", "/");
    File localFile = null;
    if (local != null) {
      localFile = Storage.getFile(local, Storage.RootFolder.Internal);
    }

    // Remote (web) source for config values
    URL remote = TypeUtil.toUrl(MapUtil.getString(cfgDef, "configs/" + name + "/remote", "/"));
    Log.v("DSCC", "Online Config get URL=" + remote.toString());

    // Create URL asset and attach to config
    UrlAsset asset = new UrlAsset(config, remote, localFile, backupFile);
    // Attaching the asset registers this config as the asset's delegate and data observer.
    config.setAsset(asset);

    configs.put(name, config);
    return config;
  }

  public static OnlineConfig getDefault()
  {
    return defaultConfig;
  }

  UrlAsset asset;
  String name;
  String validationKey;
  SubstitutionMap values;

  public UrlAsset getAsset()
  {
    return asset;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Returns null until values have been assigned.
   */
  public String getString(String key)
  {
    return values == null ? null : values.getString(key);
  }

  public String getString(String key, Map<String, Object> params)
  {
    return values == null ? null : values.getString(key, params);
  }

  public String getValidationKey()
  {
    return validationKey;
  }

  public SubstitutionMap getValues()
  {
    return values;
  }

  public void refresh(ThreadPoolExecutor executor)
  {
    if (asset != null) {
      asset.refresh(executor);
    }
  }

  public void refreshAtInterval(long interval, long initDelay, boolean repeat, ThreadPoolExecutor executor)
  {
    if (asset != null) {
      asset.refreshAtInterval(interval, initDelay, repeat, executor);
    }
  }

  public void refreshIfTimeIntervalSinceLastRefreshExceeds(long intervalTime, ThreadPoolExecutor executor)
  {
    if (asset != null) {
      asset.refreshIfTimeIntervalSinceLastRefreshExceeds(intervalTime, executor);
    }
  }

  public void setAsDefault()
  {
    // getDefault returns null until some config calls this.
    defaultConfig = this;
  }

  public void setAsset(UrlAsset asset)
  {
    // Detaches from any previous asset so that asset no longer calls back into this config.
    if (this.asset != null) {
      this.asset.removeDataObserver(this);
      this.asset.setDelegate(null);
    }

    this.asset = asset;

    if (asset != null) {
      asset.setDelegate(this);
      asset.addDataObserver(this, true, true);
    }
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setValidationKey(String validationKey)
  {
    this.validationKey = validationKey;
  }

  public void setValues(SubstitutionMap values)
  {
    this.values = values;
    Log.v("DSCC", "Online assign Value:" + values.toString());
  }

  @Override
  public String toString()
  {
    return values == null ? super.toString() : "Values: " + values.toString();
  }

  @Override
  public void urlAssetDataAvailabilityDidChange(UrlAsset asset)
  {
    if (asset.isDataAvailable()) {
      try {
        Log.v("DSCC", "data from web: " + new String(asset.getData(), "UTF-8"));
        Map<String, Object> json = (Map<String, Object>) asset.getModel();
        // Clearing the model means a map parsed during one validation is consumed once and not
        // reused for later data. When no model was stored, the raw bytes are parsed instead.
        asset.setModel(null);
        if (json == null) {
          json = JSONUtil.toMap(asset.getData());
        }

        setValues(SubstitutionMap.substitutionMapWithBaseValues(json));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void urlAssetError(UrlAsset asset)
  {
    Log.w("DSCC", "Error download remote config: " + asset);
  }

  @Override
  public void urlAssetValidateData(UrlAsset asset, byte[] data) throws Exception
  {
    Log.v("DSCC", "data from web: " + new String(data, "UTF-8"));


    Map<String, Object> json = JSONUtil.toMap(data);
    urlAssetValidateJson(asset, json);
  }

  @Override
  public void urlAssetValidateFile(UrlAsset asset, File tmpFile) throws Exception
  {
    Map<String, Object> json = JSONUtil.toMap(tmpFile);
    urlAssetValidateJson(asset, json);
  }

  private void urlAssetValidateJson(UrlAsset asset, Map<String, Object> json) throws Exception
  {
    if (json == null) {
      throw new Exception("Unable to parse config data");
    }

    // A null or empty validation key skips the presence check, so any JSON that parses is
    // accepted.
    if (validationKey != null && validationKey.length() > 0) {
      Object obj = MapUtil.getObject(json, validationKey, "/");
      if (obj == null) {
        throw new Exception("Failed to validate config data");
      }
    }
    // The parsed map is kept on the asset so urlAssetDataAvailabilityDidChange can use it without
    // parsing the same data again.
    asset.setModel(json);
  }
}
