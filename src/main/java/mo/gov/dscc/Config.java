/*
 * Static accessors for the app's settings, parsed from the AppConfig.json asset into a
 * SubstitutionMap that is cached for later calls. Service URLs are looked up under keys made of a
 * name plus the current language code from Settings, and their %@ placeholder is replaced with the
 * mapServer or searchServer value. Tile URL patterns come instead from OnlineConfig and are filled
 * with level, row and column. The typed getters read the value as a string and convert it,
 * returning the caller's default when the key is absent.
 */
package mo.gov.dscc;

import com.esri.core.geometry.Envelope;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.OnlineConfig;
import mo.gov.dscc.util.SubstitutionMap;
import mo.gov.dscc.util.TypeUtil;

public class Config {

    public static final String AppResourcePackage           = "mo.gov.dscc";
    public static final float  BookmarkThumb44Width         = 64;
    public static final float  BookmarkThumb72Width         = 72;
    public static final int    BuildingLayerId              = 2;
    public static final String BuildingLayerKey             = "B";
    public static final String BuildingLayerName            = "BUILDING";
    public static final String BusRouteStoreKey             = "DSCC-BusRoute";
    public static final int    DefaultAreaUnit              = 9001;
    public static final int    DefaultDistanceUnit          = 9001;
    /**
     * Same value as LanguageTraditionalChinese, the fallback that getLanguage and getLanguageCode
     * use for unknown input.
     */
    public static final int    DefaultLanguage              = 1;
    public static final String FeatureStoreKey              = "DSCC";
    public static final String LampPostLayerKey             = "LP";
    public static final int    LanguageEnglish              = 3;
    public static final String LanguageEnglishCode          = "en";
    public static final int    LanguagePortuguese           = 4;
    public static final String LanguagePortugueseCode       = "pt";
    public static final int    LanguageSimplifiedChinese    = 2;
    public static final String LanguageSimplifiedChineseCode    = "sc";
    public static final int    LanguageTraditionalChinese   = 1;
    public static final String LanguageTraditionalChineseCode   = "tc";
    public static final boolean LogEnabled                  = true;
    public static final long   MapCalloutDelay              = 750;
    public static final float  MapCalloutOffsetY            = -150;
    public static final float  MapCalloutSafeMarginY        = 20;
    public static final float  MapPinBookmarkIconSizeDip    = 36;
    public static final float  MapPinBusIconLabelOffsetY    = 10;
    public static final float  MapPinBusIconSizeDip         = 36;
    public static final int    MapPinBusStopFontSizeDip     = 15;
    public static final float  MapPinIconSizeDip            = 36;
    public static final float  MapPinPoiIconSizeDip         = 36;
    public static final int    StreetLayerId                = 4;
    public static final String StreetLayerKey               = "S";
    public static final String StreetLayerName              = "STREET";
    public static final double StreetLevelZoomScale         = 2300;

    public static final boolean UseFakeLocation             = false;

    /**
     * Linear search of measurementAreaUnits for the first map whose SRUnit converts to unitCode.
     * List items that aren't maps are skipped, and SRUnit is read with -1 as its default. Returns
     * null when the list is missing or nothing matches.
     */
    public static Map<String, Object> getAreaUnitInfo(int unitCode) {
        List<Object> areaUnitList = getAreaUnitInfoList();
        Map<String, Object> result = null;

        if (areaUnitList != null) {
            for (Object item : areaUnitList) {
                if (item instanceof Map) {
                    int code = TypeUtil.toInt(((Map<?, ?>) item).get("SRUnit"), -1);
                    if (code == unitCode) {
                        result = (Map<String, Object>) item;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static List<Object> getAreaUnitInfoList() {
        return getConfigArray("measurementAreaUnits");
    }

    /**
     * Returns null when catalogUrl is absent or malformed; a malformed value only prints a stack
     * trace.
     */
    public static URL getCatalogUrl() {
        URL url = null;
        String urlString = getConfigString("catalogUrl", null);
        if (urlString != null) {
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    /**
     * Null until getConfig first loads it; afterwards holds the parsed configuration.
     */
    private static SubstitutionMap config = null;

    /**
     * Parses the asset while no map is cached, then returns the cached map.
     */
    public static SubstitutionMap getConfig() {
        if (config == null) {
            String configJson = GeoGuide.readStringAsset("AppConfig.json");
            config = SubstitutionMap.substitutionMapWithBaseValues(JSONUtil.toMap(configJson), "/");
        }
        return config;
    }

    /**
     * Returns the value at keyPath only if it is a List; a missing key, a non-list value or an
     * absent configuration all give null.
     */
    public static List<Object> getConfigArray(String keyPath) {
        SubstitutionMap config = getConfig();
        Object result = null;

        if (config != null) {
            result = config.getBaseObject(keyPath);
            if (result instanceof List<?>) {
                result = (List<?>) result;
            } else {
                result = null;
            }
        }

        return (List<Object>) result;
    }

    /**
     * A missing key returns defaultValue directly; a present one is converted by TypeUtil with the
     * same default. getConfigInt and getConfigLong below work the same way.
     */
    public static double getConfigDouble(String keyPath, double defaultValue) {
        String string = getConfigString(keyPath, null);

        if (string != null) {
            return TypeUtil.toDouble(string, defaultValue);
        }

        return defaultValue;
    }

    public static int getConfigInt(String keyPath, int defaultValue) {
        String string = getConfigString(keyPath, null);

        if (string != null) {
            return TypeUtil.toInt(string, defaultValue);
        }

        return defaultValue;
    }

    public static long getConfigLong(String keyPath, long defaultValue) {
        String string = getConfigString(keyPath, null);

        if (string != null) {
            return TypeUtil.toLong(string, defaultValue);
        }

        return defaultValue;
    }

    public static String getConfigString(String keyPath, String defaultValue) {
        SubstitutionMap config = getConfig();
        String result = config == null ? null : config.getString(keyPath);
        return result == null ? defaultValue : result;
    }

    public static String getConfigString(String keyPath, String defaultValue, Map<String, Object> substitution) {
        SubstitutionMap config = getConfig();
        String result = config == null ? null : config.getString(keyPath, substitution);
        return result == null ? defaultValue : result;
    }

    public static URL getConfigUrl(String keyPath) {
        String urlStr = getConfigString(keyPath, null);
        return TypeUtil.toUrl(urlStr);
    }

    /**
     * Same search as getAreaUnitInfo but over measurementDistanceUnits, reading SRUnit through
     * MapUtil with -1 as the default.
     */
    public static Map<String, Object> getDistanceUnitInfo(int unitCode) {
        List<Object> distanceUnitList = getDistanceUnitInfoList();
        Map<String, Object> result = null;

        if (distanceUnitList != null) {
            for (Object item : distanceUnitList) {
                if (item instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) item;
                    int code = MapUtil.getInt(map, "SRUnit", -1, null);
                    if (code == unitCode) {
                        result = map;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static List<Object> getDistanceUnitInfoList() {
        return getConfigArray("measurementDistanceUnits");
    }

    /**
     * replaceFirst substitutes only the first %@ with searchServer, unlike the map-service getters
     * below, which replace every occurrence with mapServer.
     */
    public static String getFeatureDetailsUrl() {
        String url = getConfigString("featureDetailsServiceUrl", null);

        return url == null ? null : url.replaceFirst("%@", getSearchServer());
    }

    /**
     * The key depends on the current language, e.g. identifyServiceUrl/en if Settings reports en.
     * A value of %@/identify with mapServer set to host becomes host/identify.
     */
    public static String getIdentifyTaskUrl() {
        String url = getConfigString("identifyServiceUrl/" + Settings.getLanguageCode(), null);
        return url == null ? null : url.replace("%@", getMapServer());
    }

    public static Envelope getInitialEnvelope() {
        String e = getConfigString("initialEnvelope_pad", null);
        return GGUtil.envelopeFromString(e);
    }

    /**
     * Maps sc, en and pt to their IDs; any other code, including null, gives
     * LanguageTraditionalChinese.
     */
    public static int getLanguage(String code) {
        return "sc".equals(code) ? LanguageSimplifiedChinese : "en".equals(code) ? LanguageEnglish : "pt".equals(code) ? LanguagePortuguese : LanguageTraditionalChinese;
    }

    /**
     * Inverse of getLanguage: IDs 2, 3 and 4 give sc, en and pt, and every other ID gives tc, so
     * unknown IDs round-trip to traditional Chinese.
     */
    public static String getLanguageCode(int languageID) {
        return languageID == LanguageSimplifiedChinese ? LanguageSimplifiedChineseCode : languageID == LanguageEnglish ? LanguageEnglishCode : languageID == LanguagePortuguese ? LanguagePortugueseCode : LanguageTraditionalChineseCode;
    }

    /**
     * This getter and the street boundary, street label, traffic direction and Macau map getters
     * below differ only in their key prefix; each returns null when its per-language key is
     * missing.
     */
    public static String getAerophotoMapServer() {
        String url = getConfigString("aerialPhoto/" + Settings.getLanguageCode(), null);
        return url == null ? null : url.replace("%@", getMapServer());
    }

    public static String getAeroStreetMapServer() {
        String url = getConfigString("streetBoundary/" + Settings.getLanguageCode(), null);
        return url == null ? null : url.replace("%@", getMapServer());
    }

    public static String getAeroStreetNameMapServer() {
        String url = getConfigString("streetLabels/" + Settings.getLanguageCode(), null);
        return url == null ? null : url.replace("%@", getMapServer());
    }

    public static String getTrafficDirectionMapServer() {
        String url = getConfigString("trafficDirection/" + Settings.getLanguageCode(), null);
        return url == null ? null : url.replace("%@", getMapServer());
    }

    public static String getMacauMapServer() {
        String url = getConfigString("mapServiceUrl/" + Settings.getLanguageCode(), null);
        return url == null ? null : url.replace("%@", getMapServer());
    }

    public static String getMapServer() {
        return getConfigString("mapServer", null);
    }

    /**
     * The pattern key is configKeyPrefix, a slash and the language code. The pattern receives
     * level, row and column in that order, so %d/%d/%d with 5, 10, 20 yields 5/10/20. Returns null
     * when OnlineConfig has no default or no pattern for the key.
     */
    public static String getOptionalTileUrl(String configKeyPrefix, int level, int row, int column) {
        String tileUrl = null;
        OnlineConfig onlineConfig = OnlineConfig.getDefault();

        if (onlineConfig != null) {
            String urlPattern = onlineConfig.getString(configKeyPrefix + "/" + Settings.getLanguageCode(), null);
            if (urlPattern != null) {
                tileUrl = String.format(urlPattern, level, row, column);
            }
        }

        return tileUrl;
    }

    /**
     * Same as getOptionalTileUrl with the fixed prefix mapTileUrl.
     */
    public static String getMapTileUrl(int level, int row, int column) {
        String tileUrl = null;
        OnlineConfig onlineConfig = OnlineConfig.getDefault();

        if (onlineConfig != null) {
            String urlPattern = onlineConfig.getString("mapTileUrl/" + Settings.getLanguageCode(), null);
            if (urlPattern != null) {
                tileUrl = String.format(urlPattern, level, row, column);
            }
        }

        return tileUrl;
    }

    public static String getSearchServer() {
        return getConfigString("searchServer", null);
    }

    public static String getSearchTaskUrl() {
        String url = getConfigString("featureSearchServiceUrl", null);
        return url == null ? null : url.replaceFirst("%@", getSearchServer());
    }

    public static String getServiceHttpReferer() {
        return getConfigString("serviceHttpReferer", null);
    }

    /**
     * Fixed size, not read from the configuration.
     */
    public static int getThreadPoolMaxSize() {
        return 4;
    }

    /**
     * The configured tileTTL is multiplied by 1000, so the default 3600 gives 3600000.
     */
    public static long getTileTTL() {
        return getConfigLong("tileTTL", 3600) * 1000;
    }

    private static TimeZone timezone;

    /**
     * Built on the first call and cached; an ID that TimeZone doesn't recognise yields GMT.
     */
    public static TimeZone getTimezone() {
        if (timezone == null) {
            String tz = getConfigString("timezone", "Asia/Macau");
            timezone = TimeZone.getTimeZone(tz);
        }
        return timezone;
    }

}
