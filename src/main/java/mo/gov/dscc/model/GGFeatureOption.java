/*
 * Holds one single-language name/value option of a feature; groupByName merges a flat list of them
 * into one GGString per option name, keeping keys in the order they first appear.
 */
package mo.gov.dscc.model;

import java.util.LinkedHashMap;
import java.util.List;

import mo.gov.dscc.util.StringUtil;

public class GGFeatureOption {
	
	/**
	 * Codes "C", "P", "E" and "S" set the traditional Chinese, Portuguese, English and simplified
	 * Chinese values, and a later entry overwrites an earlier one; "A" fills only values that are
	 * still blank. Example: Address/C "X", Endereco/P "Y", 地址/A "Z" gives the key "Address" with
	 * X, Y and Z for English and simplified Chinese. An unknown code still creates an empty entry,
	 * and a null list returns null.
	 */
	public static LinkedHashMap<String, GGString> groupByName(List<GGFeatureOption> list) {
		LinkedHashMap<String, GGString> ret = null;
		if (list != null) {
			ret = new LinkedHashMap<String, GGString>();
			String nk, lang;
			GGString gstr;
			
			for (GGFeatureOption o : list) {
				nk = o.getName();
				if ("Endereco".equals(nk) || "地址".equals(nk)) {
					nk = "Address"; // Group localized address names under one key
				}
				gstr = ret.get(nk);
				if (gstr == null) {
					gstr = new GGString();
					ret.put(nk, gstr);
				}
				lang = o.getLanguage();
				if ("C".equals(lang)) {
					gstr.setValueTc(o.getValue());
				}
				else if ("P".equals(lang)) {
					gstr.setValuePt(o.getValue());
				}
				else if ("E".equals(lang)) {
					gstr.setValueEn(o.getValue());
				}
				else if ("S".equals(lang)) {
					gstr.setValueSc(o.getValue());
				}
				else if ("A".equals(lang)) {
					if (StringUtil.isBlank(gstr.getValueTc())) gstr.setValueTc(o.getValue());
					if (StringUtil.isBlank(gstr.getValueSc())) gstr.setValueSc(o.getValue());
					if (StringUtil.isBlank(gstr.getValueEn())) gstr.setValueEn(o.getValue());
					if (StringUtil.isBlank(gstr.getValuePt())) gstr.setValuePt(o.getValue());
				}
			}
		}
		return ret;
	}
	
	String
	language,
	name,
	value;

	public String getLanguage() {
		return language;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
}
