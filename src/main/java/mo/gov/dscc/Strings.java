/*
 * Looks up localized text in the Strings.json asset, which is loaded into a static field on first
 * use. Each key maps to an object keyed by language code: getString picks one field through
 * Config.getLanguageCode, and getGGString builds a GGString from the tc, sc, en and pt fields. A
 * missing key or field returns null because the exceptions are swallowed.
 */
package mo.gov.dscc;

import mo.gov.dscc.model.GGString;

import org.json.JSONObject;

public class Strings {

	static JSONObject strings = null;

	
	/**
	 * Return localized string as GGString
	 */
	public static GGString getGGString(String key) {
		GGString string = null;
		JSONObject strings = getStrings();
        if (strings != null) {
			try {
				string = GGString.createFromJson(
						strings.getJSONObject(key),
						"tc",
						"sc",
						"en",
						"pt",
						null);
			} catch (Exception e) {
			}
        } // if
        return string;		
	}
	
	/**
	 * Return localized string
	 */
	public static String getString(String key) {
		return getString(key, Settings.getLanguage());
	}
	
	
	/**
	 * Return localized string
	 */
	public static String getString(String key, int lang) {
		String s = null;
		JSONObject strings = getStrings();
		if (strings != null) {
			try {
				JSONObject obj = strings.getJSONObject(key);
				String langCode = Config.getLanguageCode(lang);
				s = obj.getString(langCode);
			} catch (Exception e) {
			}
        } // if
        return s;
	}


	/**
	 * Get strings json object
	 */
    public static JSONObject getStrings() {
        // If readJSONAsset returns null, the field stays null and the load is tried again on the
        // next call.
        if (strings == null) {
            strings = GeoGuide.readJSONAsset("Strings.json");
        }
        return strings;
    }


}
