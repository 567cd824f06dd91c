/*
 * Parses one identify-query result into a layer code, layer name, value, display field and a
 * GGFeature built from its attributes; getTitle prefers that feature's localized name over the raw
 * value.
 */
package mo.gov.dscc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GGIdentifyResult {
	
	/**
	 * All five keys are required: a missing one throws a JSONException, whose stack trace is
	 * printed, and null is returned; null input also returns null. The object is created only
	 * after every read succeeds, so no partly filled result escapes.
	 */
	public static GGIdentifyResult parse(JSONObject o) {
		GGIdentifyResult ret = null;
		if (o != null) try {
			String
			value = o.getString("value"),
			layerName = o.getString("layerName"),
			displayFieldName = o.getString("displayFieldName");
			
			JSONObject attr = o.getJSONObject("attributes");
			
			int n = o.getInt("layerId");
			
			// Layer 4 maps to "S", all other layers to "B"
			String layerId = ((n == 4)?"S":"B");
            
            ret = new GGIdentifyResult();
            ret.value = value;
            ret.layerName = layerName;
            ret.layerId = layerId;
            // The same one-letter code is passed on, so the attributes are parsed for the layer
            // code chosen above.
            ret.attributes = GGFeature.createFromIdentifyResultAttributes(attr, layerId);
            ret.displayFieldName = displayFieldName;
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
		return ret;
	}
	
	String
	layerId,
	layerName,
	value,
	displayFieldName;
	GGFeature attributes;

	public GGFeature getAttributes() {
		return attributes;
	}
	
	public String getDisplayFieldName() {
		return displayFieldName;
	}

	public String getLayerId() {
		return layerId;
	}

	public String getLayerName() {
		return layerName;
	}
	
	/**
	 * Falls back to the raw value when there are no attributes or they carry no name; lang is
	 * passed straight to GGString.getValue.
	 */
	public String getTitle(int lang) {
		String ret;
		if (attributes == null) {
			ret = value;
		}
		else {
			GGString nn = attributes.getName();
			ret = (nn == null)?value:nn.getValue(lang);
		}
		return ret;
	}

	public String getValue() {
		return value;
	}

	public void setAttributes(GGFeature attributes) {
		this.attributes = attributes;
	}

	public void setDisplayFieldName(String displayFieldName) {
		this.displayFieldName = displayFieldName;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
