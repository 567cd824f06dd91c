/*
 * Holds one piece of text in four parallel variants (Tc, Sc, En, Pt) and returns one of them on
 * request. Static factories fill the variants from a cursor row, a JSON object, a map or plain
 * strings. The append methods build new instances by concatenating variant by variant. The getters
 * either return a raw field or pass all four fields with a language code to GGUtil.getString. A
 * non-zero bound language overrides Settings.getLanguage() in getValue and so in toString.
 */
package mo.gov.dscc.model;

import android.database.Cursor;

import java.util.Map;

import mo.gov.dscc.Settings;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GGString
	implements Cloneable
{
	/**
	 * Reads the four variants by column index from the cursor's current row, so the caller must
	 * already have moved the cursor onto a row. A null cursor yields null rather than an empty
	 * instance.
	 */
	public static GGString create(Cursor cursor, int colTc, int colSc, int colEn, int colPt) {
		if (cursor == null) {
			return null;
		}
		GGString ret = new GGString();
		ret.valueTc = cursor.getString(colTc);
		ret.valueSc = cursor.getString(colSc);
		ret.valueEn = cursor.getString(colEn);
		ret.valuePt = cursor.getString(colPt);
		return ret;
	}

	/**
	 * Puts the same string in all four variants, so every raw getter returns it.
	 */
	public static GGString create(String value) {
		GGString ret = new GGString();
		ret.valueTc = value;
		ret.valueSc = value;
		ret.valueEn = value;
		ret.valuePt = value;
		return ret;
	}

	public static GGString create(String valueTc, String valueSc, String valueEn, String valuePt) {
		GGString ret = new GGString();
		ret.valueTc = valueTc;
		ret.valueSc = valueSc;
		ret.valueEn = valueEn;
		ret.valuePt = valuePt;
		return ret;
	}

	/**
	 * Builds the four keys by adding a suffix to the prefix, with no null symbol. For example,
	 * prefix "title_" reads the keys "title_tc", "title_sc", "title_en" and "title_pt".
	 */
	public static GGString createFromJson(JSONObject json, String namePrefix) {
		return GGString.createFromJson(json, namePrefix + "tc", namePrefix + "sc", namePrefix + "en", namePrefix + "pt", null);
	}

	/**
	 * Each key is read in its own try block, so a JSONException on one key is printed and leaves
	 * only that variant null while the others are still read. A JSON null becomes a Java null.
	 * When nullSymbol is given, a value equal to it ignoring case also becomes null, so "NULL"
	 * matches "null". A null json returns null.
	 */
	public static GGString createFromJson(JSONObject json, String keyTc, String keySc, String keyEn, String keyPt, String nullSymbol) {
		if (json == null) {
			return null;
		}
		GGString ret = new GGString();
		try {
			ret.valueEn = json.isNull(keyEn) ? null : json.getString(keyEn);
			if (nullSymbol != null && nullSymbol.equalsIgnoreCase(ret.valueEn)) {
				ret.valueEn = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ret.valueSc = json.isNull(keySc) ? null : json.getString(keySc);
			if (nullSymbol != null && nullSymbol.equalsIgnoreCase(ret.valueSc)) {
				ret.valueSc = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ret.valueTc = json.isNull(keyTc) ? null : json.getString(keyTc);
			if (nullSymbol != null && nullSymbol.equalsIgnoreCase(ret.valueTc)) {
				ret.valueTc = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ret.valuePt = json.isNull(keyPt) ? null : json.getString(keyPt);
			if (nullSymbol != null && nullSymbol.equalsIgnoreCase(ret.valuePt)) {
				ret.valuePt = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Looks up each key through MapUtil.getString with null as the default. A null map returns
	 * null instead of an empty instance.
	 */
	public static GGString createFromMap(Map<String, Object> map, String keyTc, String keySc, String keyEn, String keyPt) {
		if (map == null) {
			return null;
		}
		GGString ret = new GGString();
		ret.valueEn = MapUtil.getString(map, keyEn, null);
		ret.valueSc = MapUtil.getString(map, keySc, null);
		ret.valueTc = MapUtil.getString(map, keyTc, null);
		ret.valuePt = MapUtil.getString(map, keyPt, null);
		return ret;
	}
	
	/**
	 * Language code used by getValue(). 0 means unbound; bindToLanguage sets it and
	 * unbindToLanguage puts it back to 0.
	 */
	int boundLang;
	String valueEn;
	String valuePt;
	
	String valueTc;
	
	String valueSc;
	
	/**
	 * When the prefix is null or empty, returns this, not a copy, so a later setter on the result
	 * also changes this instance. Otherwise the result is a new instance with boundLang 0, even if
	 * this instance was bound.
	 */
	public GGString appendPrefix(GGString prefix) {
		if ((prefix == null) || prefix.isEmpty()) {
			return this;
		}
		GGString ret = new GGString();
		// Both sides read each variant through its getValue path, not the raw field. A null from
		// this side is replaced by an empty string before concatenation.
		String valueTc = getValueTc(true), valueSc = getValueSc(true), valueEn = getValueEn(true), valuePt = getValuePt(true);
		ret.valueTc = prefix.getValueTc(true) + (valueTc == null ? "" : valueTc);
		ret.valueSc = prefix.getValueSc(true) + (valueSc == null ? "" : valueSc);
		ret.valueEn = prefix.getValueEn(true) + (valueEn == null ? "" : valueEn);
		ret.valuePt = prefix.getValuePt(true) + (valuePt == null ? "" : valuePt);
		return ret;
	}

	public GGString appendPrefix(String prefix) {
		if ((prefix == null) || prefix.length() == 0) {
			return this;
		}
		GGString ret = new GGString();
		String valueTc = getValueTc(true), valueSc = getValueSc(true), valueEn = getValueEn(true), valuePt = getValuePt(true);
		ret.valueTc = prefix + (valueTc == null ? "" : valueTc);
		ret.valueSc = prefix + (valueSc == null ? "" : valueSc);
		ret.valueEn = prefix + (valueEn == null ? "" : valueEn);
		ret.valuePt = prefix + (valuePt == null ? "" : valuePt);
		return ret;
	}

	/**
	 * Mirror of appendPrefix, with the same early return of this and the same unbound new
	 * instance. The suffix's variant goes after this instance's value, so "x" with suffix "-B"
	 * gives "x-B".
	 */
	public GGString appendSuffix(GGString suffix) {
		if ((suffix == null) || suffix.isEmpty()) {
			return this;
		}
		GGString ret = new GGString();
		String valueTc = getValueTc(true), valueSc = getValueSc(true), valueEn = getValueEn(true), valuePt = getValuePt(true);
		ret.valueTc = (valueTc == null ? "" : valueTc) + suffix.getValueTc(true);
		ret.valueSc = (valueSc == null ? "" : valueSc) + suffix.getValueSc(true);
		ret.valueEn = (valueEn == null ? "" : valueEn) + suffix.getValueEn(true);
		ret.valuePt = (valuePt == null ? "" : valuePt) + suffix.getValuePt(true);
		return ret;
	}

	public GGString appendSuffix(String suffix) {
		if ((suffix == null) || suffix.length() == 0) {
			return this;
		}
		GGString ret = new GGString();
		String valueTc = getValueTc(true), valueSc = getValueSc(true), valueEn = getValueEn(true), valuePt = getValuePt(true);
		ret.valueTc = (valueTc == null ? "" : valueTc) + suffix;
		ret.valueSc = (valueSc == null ? "" : valueSc) + suffix;
		ret.valueEn = (valueEn == null ? "" : valueEn) + suffix;
		ret.valuePt = (valuePt == null ? "" : valuePt) + suffix;
		return ret;
	}
	
	/**
	 * Changes this instance and returns it for chaining. Any non-zero code makes getValue() and
	 * toString() ignore Settings.getLanguage().
	 */
	public GGString bindToLanguage(int lang) {
		boundLang = lang;
		return this;
	}
	
	/**
	 * True if the keyword is found in any one of the four raw variants. Null variants are passed
	 * to StringUtil.contains unchanged.
	 */
	public boolean contains(String keyword, boolean ignoreCase, boolean ignoreAccents) {
		return StringUtil.contains(valueEn, keyword, ignoreCase, ignoreAccents)
			|| StringUtil.contains(valuePt, keyword, ignoreCase, ignoreAccents)
			|| StringUtil.contains(valueTc, keyword, ignoreCase, ignoreAccents)
			|| StringUtil.contains(valueSc, keyword, ignoreCase, ignoreAccents);
	}
	
	/**
	 * Copies every field and, unlike the append methods, keeps boundLang. The strings are shared,
	 * which is harmless because String is immutable.
	 */
	public GGString copy() {
		GGString ret = new GGString();
		ret.boundLang = boundLang;
		ret.valueEn = valueEn;
		ret.valuePt = valuePt;
		ret.valueTc = valueTc;
		ret.valueSc = valueSc;
		return ret;
	}
	
	public int getBoundLanguage() {
		return boundLang;
	}

	public String getValue()
	{
		// 0 means no bound language: fall back to the app setting
		if(boundLang != 0) return getValue(boundLang);
		else return getValue(Settings.getLanguage());
	}
	
	public String getValue(int lang)
	{
		return GGUtil.getString(lang, valueTc, valueSc, valueEn, valuePt);
	}

	public String getValueEn() {
		return valueEn;
	}
	
	/**
	 * With false, returns the raw field, which may be null. With true, returns GGUtil.getString
	 * for code 3 with all four fields, the same call as getValue(3). The other three variant
	 * getters follow this pattern with codes 4, 2 and 1.
	 */
	public String getValueEn(boolean allowsAlternative) {
		return !allowsAlternative ? valueEn : getValue(3);
	}

	public String getValuePt() {
		return valuePt;
	}
	
	public String getValuePt(boolean allowsAlternative) {
		return !allowsAlternative ? valuePt : getValue(4);
	}

	public String getValueSc() {
		return valueSc;
	}
	
	public String getValueSc(boolean allowsAlternative) {
		return !allowsAlternative ? valueSc : getValue(2);
	}

	public String getValueTc() {
		return valueTc;
	}
	
	public String getValueTc(boolean allowsAlternative) {
		return !allowsAlternative ? valueTc : getValue(1);
	}
	
	/**
	 * Trims each value before testing, so a value of only spaces counts as blank. With En " " and
	 * the other three null, isBlank is true while isEmpty and isNull are false.
	 */
	public boolean isBlank() {
		return ((valueEn == null || valueEn.trim().length() == 0) && (valuePt == null || valuePt.trim().length() == 0) && (valueTc == null || valueTc.trim().length() == 0) && (valueSc == null || valueSc.trim().length() == 0));
	}

	public boolean isEmpty() {
		return ((valueEn == null || valueEn.length() == 0) && (valuePt == null || valuePt.length() == 0) && (valueTc == null || valueTc.length() == 0) && (valueSc == null || valueSc.length() == 0));
	}

	public boolean isNull() {
		return (valueEn == null && valuePt == null && valueTc == null && valueSc == null);
	}
	
	public void setValueEn(String valueEn) {
		this.valueEn = valueEn;
	}

	public void setValuePt(String valuePt) {
		this.valuePt = valuePt;
	}

	public void setValueSc(String valueSc) {
		this.valueSc = valueSc;
	}

	public void setValueTc(String valueTc) {
		this.valueTc = valueTc;
	}
	
	/**
	 * Result depends on the bound language or the app setting, so the same instance can print
	 * differently after bindToLanguage or a settings change.
	 */
	@Override
	public String toString() {
		return getValue();
	}
	
	public GGString unbindToLanguage() {
		boundLang = 0;
		return this;
	}

}
