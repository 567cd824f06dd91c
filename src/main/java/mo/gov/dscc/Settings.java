/*
 * Static accessors over the preferences store returned by GeoGuide.getSettings(). Getters read
 * stored values and fall back to defaults from Config or string resources, and setters write back
 * with commit(). Numeric settings are stored as text and parsed with TypeUtil, so text that isn't
 * a number yields the default. Cache size, search page size and search radius write their default
 * into the store the first time they are read. The setters for the active offline map, the offline
 * map and the aerial, street, street-name and traffic-direction layers tell kvo observers before
 * and after the write, and only when the value actually changes. updateLocale turns the stored
 * language number into a Locale and applies it to a context's resources.
 */
package mo.gov.dscc;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Unit;

import java.util.Locale;

import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.TypeUtil;

public class Settings {

	/**
	 * Observer hub for the notifying setters; each notification passes the preference key together
	 * with the old and new values.
	 */
	public static KvoSource kvo = new KvoSource(Settings.class);


	public static String getActiveOfflineMap() {
		String ret = GeoGuide.getSettings().getString(
				"activeOfflineMap", null);
		return ret;
	}


	/**
	 * Unit.create resolves the stored well-known ID; the cast to LinearUnit throws if that ID
	 * names a non-linear unit.
	 */
	public static LinearUnit getAreaUnit() {
		int wkid = getAreaUnitId();
		LinearUnit unit = (LinearUnit)Unit.create(wkid);
		return unit;
	}
	
	
	/**
	 * Stored as text under "areaUnit"; a missing or non-numeric value gives
	 * Config.DefaultAreaUnit.
	 */
	public static int getAreaUnitId() {
		int wkid = TypeUtil.toInt(
				GeoGuide.getSettings().getString("areaUnit", null), 
				Config.DefaultAreaUnit);
		return wkid;
	}
	
	
	public static LinearUnit getDistanceUnit() {
		int wkid = getDistanceUnitId();
	    LinearUnit unit = (LinearUnit)Unit.create(wkid);
	    return unit;
	}
	
	
	public static int getDistanceUnitId() {
		int wkid = TypeUtil.toInt( 
				GeoGuide.getSettings().getString("distanceUnit", null), 
				Config.DefaultDistanceUnit);
		return wkid;
	}
	

	/**
	 * An integer code stored as text under "lang"; updateLocale and Config.getLanguageCode both
	 * interpret it.
	 */
	public static int getLanguage() {
		int language = 
				TypeUtil.toInt(GeoGuide.getSettings().getString(
						"lang", null), 
						Config.DefaultLanguage);
		return language;
	}
	
	
	public static String getLanguageCode() {
		int lang = getLanguage();
		return Config.getLanguageCode(lang);
	}
	
	
	/**
	 * Uses the initial envelope both when nothing is saved and when GGUtil.envelopeFromString
	 * cannot parse the saved text and returns null.
	 */
	public static Envelope getLastMapExtent() {
		String ext = GeoGuide.getSettings().getString(
				"lastExtent", null);
		Envelope env;
		if (ext == null) {
			env = Config.getInitialEnvelope();
		} else {
			env = GGUtil.envelopeFromString(ext);
			if (env == null) {
				env = Config.getInitialEnvelope();
			}
		}
		return env;
	}
	
	
	/**
	 * Return in BYTES
	 */
    public static long getMaxCacheSize() {
    	// The fallback of 104857600 bytes equals 100 * 1024 * 1024 and applies only when the
    	// config gives no value.
    	long defVal = Config.getConfigLong(
    			"defaultMaxCacheSize", 
    			104857600L);
        String key = "offline_cache_size";
        // The first read stores the default so the preference exists from then on; later reads
        // parse the stored text and fall back to the default if it is not a number.
        if (!GeoGuide.getSettings().contains(key)) {
            GeoGuide.getSettings().edit().putString(key, "" + defVal).commit();
        } else {
            String x = GeoGuide.getSettings().getString(key, "" + defVal);
            long ret = TypeUtil.toLong(x, defVal);
            defVal = ret;
        }
        return defVal;
    }

    
    public static int getSearchPageSize() {
    	// Both the config default and the stored value are clamped up to 10, so a stored "5"
    	// returns 10.
    	int min = 10;
    	int defVal = Math.max(
    			min, 
    			Config.getConfigInt("defaultSearchPageSize", min));
    	if (!GeoGuide.getSettings().contains("searchPageSize")) {
    		GeoGuide.getSettings().edit().
    		putString("searchPageSize", "" + defVal).
    		commit();
    	} else {
    		String x = 
    				GeoGuide.getSettings().
    				getString("searchPageSize", "" + defVal);
    		// A parse failure falls back to min rather than to the config default, so text that
    		// isn't a number returns 10.
    		int ret = TypeUtil.toInt(x, min);
    		defVal = Math.max(min, ret);
    	}
    	return defVal;
    }
    
    
    /**
     * The default comes from a string resource, or 200 if that text is not an integer; unlike the
     * page size, no lower bound is applied.
     */
    public static int getSearchRadius() {
		int defVal = 
				TypeUtil.toInt(
						GeoGuide.getContext().getResources().
							getString(R.string.pref_search_radius_default), 
						200);
    	String key = "search_radius";
    	if (!GeoGuide.getSettings().contains(key)) {
    		GeoGuide.getSettings().edit().putString(key, "" + defVal).commit();
    	} else {
    		String x = GeoGuide.getSettings().getString(key, "" + defVal); 
    		int ret = TypeUtil.toInt(x, defVal);
    		defVal = ret;
    	}
    	return defVal;
    }
	

	public static boolean isCompassEnabled() {
		// The resource text supplies the default; if it cannot be parsed as a boolean, the default
		// is true.
		boolean defVal = TypeUtil.toBoolean(
				GeoGuide.getContext().getString(R.string.pref_compass_enabled_default), 
				true);
		boolean ret = GeoGuide.getSettings().getBoolean(
				"compassEnabled", defVal);
		return ret;
	}
	
	
	public static boolean isDisclaimerAccepted() {
		boolean ret = GeoGuide.getSettings().getBoolean(
				"DisclaimerAccepted", false);
		return ret;
	}
	
	
	public static boolean isOfflineMapEnabled() {
		boolean ret = GeoGuide.getSettings().getBoolean(
				"offlineMapEnabled", false);
		return ret;
	}
	
	
	public static boolean isAerophotoMapEnabled() {
		boolean ret = GeoGuide.getSettings().getBoolean(
				"aerophotoMapEnabled", false);
		return ret;
	}
	

	public static boolean isAeroStreetMapEnabled() {
		boolean ret = GeoGuide.getSettings().getBoolean(
				"aeroStreetMapEnabled", false);
		return ret;
	}
	

	public static boolean isAeroStreetNameMapEnabled() {
		boolean ret = GeoGuide.getSettings().getBoolean(
				"aeroStreetNameMapEnabled", false);
		return ret;
	}
	/**
	 * Unlike the other layer flags, this one defaults to true when the key is absent.
	 */
	public static boolean isTrafficDirectionMapEnabled() {
		boolean ret = GeoGuide.getSettings().getBoolean(
				"trafficDirectionMapEnabled", true);
		return ret;
	}
	
	
	public static boolean isScaleRulerEnabled() {
		boolean defVal = 
				TypeUtil.toBoolean(
						GeoGuide.getContext().getString(R.string.pref_scale_ruler_enabled_default), 
						true);
		boolean ret = GeoGuide.getSettings().getBoolean(
				"scaleRulerEnabled", defVal);
		return ret;
	}

	
	public static void setActiveOfflineMap(String activeOfflineMap) {
		String key = "activeOfflineMap";
		// TextUtils.equals treats two nulls as equal, so clearing a value that is already unset
		// sends no notification.
		String oldValue = GeoGuide.getSettings().getString(key, null);
		if (!TextUtils.equals(oldValue, activeOfflineMap)) {
			// The will and did calls bracket the commit so that observers can act both before and
			// after the stored value changes.
			kvo.willChangeValueForKey(key, oldValue, activeOfflineMap);
			GeoGuide.getSettings().edit().putString(
					key, activeOfflineMap).commit();
			kvo.didChangeValueForKey(key, oldValue, activeOfflineMap);			
		}
	}
	
	
	public static void setAreaUnitId(int unit) {
		GeoGuide.getSettings().edit().
			putString("areaUnit", "" + unit).commit();
	}
	
	
	public static void setCompassEnabled(boolean value) {
		GeoGuide.getSettings().edit().
				putBoolean("compassEnabled", value).commit();
	}
	
	
	public static void setDisclaimerAccepted(boolean value) {
		GeoGuide.getSettings().edit().
				putBoolean("DisclaimerAccepted", value).commit();		
	}
	
	
	public static void setDistanceUnitId(int unit) {
		GeoGuide.getSettings().edit().
			putString("distanceUnit", "" + unit).commit();
	}
	
	
	public static void setLanguage(int lang) {
		GeoGuide.getSettings().edit().
			putString("lang", "" + lang).commit();
	}
	
	
	public static void setLastMapExtent(Envelope ext) {
		// A null extent is ignored, so the previously saved extent stays in place.
		if (ext != null) {
			String extStr = GGUtil.stringFromEnvelope(ext);
			Log.i("DSCC", "Setting last map envelope = " + extStr);
			GeoGuide.getSettings().edit().
					putString("lastExtent", extStr).commit();
		}
	}
	
	
	/**
	 * cacheSize in BYTES
	 * @param cacheSize
	 */
	public static void setMaxCacheSize(long cacheSize) {
		String key = "offline_cache_size";
		GeoGuide.getSettings().edit().
				putString(key, "" + cacheSize).commit();
	}
	
	
	public static void setOfflineMapEnabled(boolean value) {
		String key = "offlineMapEnabled";
		// The old value uses the same false default as isOfflineMapEnabled, so an absent key
		// counts as false and writing false sends no notification.
		boolean oldValue = GeoGuide.getSettings().getBoolean(key, false);
		if (value != oldValue) {
			kvo.willChangeValueForKey(key, oldValue, value);
			GeoGuide.getSettings().edit().putBoolean(key, value).commit();
			kvo.didChangeValueForKey(key, oldValue, value);
		}
	}
	
	
	public static void setAerophotoMapEnabled(boolean value) {
		String key = "aerophotoMapEnabled";
		boolean oldValue = GeoGuide.getSettings().getBoolean(key, false);
		if (value != oldValue) {
			kvo.willChangeValueForKey(key, oldValue, value);
			GeoGuide.getSettings().edit().putBoolean(key, value).commit();
			kvo.didChangeValueForKey(key, oldValue, value);
		}
	}
	
	
	public static void setAeroStreetMapEnabled(boolean value) {
		String key = "aeroStreetMapEnabled";
		boolean oldValue = GeoGuide.getSettings().getBoolean(key, false);
		if (value != oldValue) {
			kvo.willChangeValueForKey(key, oldValue, value);
			GeoGuide.getSettings().edit().putBoolean(key, value).commit();
			kvo.didChangeValueForKey(key, oldValue, value);
		}
	}
	

	public static void setAeroStreetNameMapEnabled(boolean value) {
		String key = "aeroStreetNameMapEnabled";
		boolean oldValue = GeoGuide.getSettings().getBoolean(key, false);
		if (value != oldValue) {
			kvo.willChangeValueForKey(key, oldValue, value);
			GeoGuide.getSettings().edit().putBoolean(key, value).commit();
			kvo.didChangeValueForKey(key, oldValue, value);
		}
	}
	

	public static void setTrafficDirectionMapEnabled(boolean value) {
		String key = "trafficDirectionMapEnabled";
		// The old value defaults to true here, matching the getter, so writing true to an absent
		// key sends no notification.
		boolean oldValue = GeoGuide.getSettings().getBoolean(key, true);
		if (value != oldValue) {
			kvo.willChangeValueForKey(key, oldValue, value);
			GeoGuide.getSettings().edit().putBoolean(key, value).commit();
			kvo.didChangeValueForKey(key, oldValue, value);
		}
	}
	

	public static void setScaleRulerEnabled(boolean value) {
		GeoGuide.getSettings().edit().
				putBoolean("scaleRulerEnabled", value).commit();
	}
	
	
	public static void setSearchPageSize(int n) {	
		GeoGuide.getSettings().edit().
		putString("searchPageSize", "" + n).
		commit();	
	}
	
	
	/**
	 * Update locale
	 */
    public static void updateLocale(Context ctx) {
    	if (ctx != null) {
    		Resources res = ctx.getResources();
    		if (res != null) {
  		       DisplayMetrics dm = res.getDisplayMetrics();
  		       Configuration conf = res.getConfiguration();
  		       int lang = Settings.getLanguage();
  		       Locale loc;
  		       // Code 2 maps to Simplified Chinese, 3 to English and 4 to Portuguese; any other
  		       // value, including an unset default, maps to Traditional Chinese.
  		       switch (lang) {
	  		       case 3: 
	  		    	   loc = Locale.ENGLISH; break;
	  		       case 4:
	  		    	   loc = new Locale("pt"); break;
	  		       case 2: 
	  		    	   loc = Locale.SIMPLIFIED_CHINESE; break;
	  		       default: loc = Locale.TRADITIONAL_CHINESE; 
  		       }
  		       // Both the JVM default and the resource configuration are updated;
  		       // updateConfiguration is what makes later resource lookups through ctx use the new
  		       // locale.
  		       Locale.setDefault(loc);
  		       conf.locale = loc;
  		       res.updateConfiguration(conf, dm);
  		       Log.i("DSCC", "Setting locale to " + loc);
    		} // if
    	} // if
    }
    	
}
