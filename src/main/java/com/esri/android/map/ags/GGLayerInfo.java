/*
 * Builds layer descriptors from map service JSON and links them into a tree. The array parser
 * turns each object into a GGLayerInfo with the single-object parser, then calls
 * setupRelationship, which turns each parent id and sub-layer id into an object reference by
 * looking the id up. The class keeps its own layers, scale and parent fields and overrides the
 * matching getters to return them, so the values set here are the ones callers see.
 */
package com.esri.android.map.ags;

import android.util.SparseArray;

import java.util.ArrayList;

import mo.gov.dscc.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GGLayerInfo extends ArcGISLayerInfo {

    private static final long serialVersionUID = -2415990579815471305L;

    public static GGLayerInfo[] parseJson(JSONArray j) {
    	// A null or empty array yields an empty array, never null, and entries that parse to null
    	// are dropped.
    	ArrayList<GGLayerInfo> ret = null;
    	if (j != null && j.length() > 0) {
    		ret = new ArrayList<GGLayerInfo>();
    		for (int i = 0; i < j.length(); i++) {
    			JSONObject o = JSONUtil.getJSONObject(j, i);
    			GGLayerInfo info = parseJson(o);
    			if (info != null)
    				ret.add(info);
    		}
    	}
		GGLayerInfo[] finalRet = (ret == null || ret.size() == 0) ? new GGLayerInfo[0] :
				ret.toArray(new GGLayerInfo[ret.size()]);
		setupRelationship(finalRet);
		return finalRet;
    }
    
    public static GGLayerInfo parseJson(JSONObject j) {
    	GGLayerInfo ret = null;
		if (j != null) {
	        do {
		        String name = JSONUtil.getJSONString(j, "name", null);
		        // An "id" of -1, which is also the default when the key is absent, marks the
		        // object as unusable, and null is returned for it.
		        int layerId = JSONUtil.getJSONInt(j, "id", -1);
		        if (layerId == -1)
		        	break;
	
		        ret = new GGLayerInfo(name, layerId);
		        // Missing scales default to 0, missing visibility to false, and a missing
		        // parentLayerId to -1, which setupRelationship treats as no parent.
		        ret.setMaxScale(JSONUtil.getJSONDouble(j, "maxScale", 0));
		        ret.setMinScale(JSONUtil.getJSONDouble(j, "minScale", 0));
		        ret.setVisible(JSONUtil.getJSONBoolean(j, "defaultVisibility", false));
		        ret.subLayerIds = JSONUtil.getIntArray(j, "subLayerIds");
		        ret.parentLayerId = JSONUtil.getJSONInt(j, "parentLayerId", -1);
	        } while (false);
		}
        return ret;
    }
	
	public static void setupRelationship(GGLayerInfo[] layers) {
		// With fewer than two layers nothing is linked, so a lone layer's getLayers stays null.
		// Indexing every id first lets a parent appear after its children in the array; with
		// duplicate ids the later entry wins the lookup.
		if (layers != null && layers.length >= 2) {
			SparseArray<GGLayerInfo> map = new SparseArray<GGLayerInfo>();
			for (GGLayerInfo l : layers)
				map.put(l.getId(), l);
			for (GGLayerInfo l : layers) {
				if (l.parentLayerId >= 0)
					l.parentLayer = map.get(l.parentLayerId);
				
				if (l.subLayerIds != null && l.subLayerIds.length > 0) {
					ArrayList<GGLayerInfo> sub = new ArrayList<GGLayerInfo>();
					// Sub-layer ids with no matching layer are skipped, so the child array can be
					// shorter than subLayerIds.
					for (int id : l.subLayerIds) {
						GGLayerInfo subLayer = map.get(id);
						if (subLayer != null)
							sub.add(subLayer);
					}
					l.setLayers(sub.toArray(new GGLayerInfo[sub.size()]));
				} else {
					l.setLayers(new GGLayerInfo[0]);
				}
			}
		}
	}

	ArcGISLayerInfo[] layers;
	
	double maxScale;
    double minScale;
	
	ArcGISLayerInfo parentLayer;
	int[] subLayerIds;
	
	int parentLayerId;
	
	public GGLayerInfo(String name, int id) {
		super(name, id);
	}

	public GGLayerInfo(String name, int id, ArcGISLayerInfo parentLayer) {
		super(name, id, parentLayer);
        // The parent is also kept in this class's own field, because the overridden getParentLayer
        // reads that field.
        setParentLayer(parentLayer);
	}
	
	@Override
    public ArcGISLayerInfo[] getLayers() {
        return layers;
    }
	
	@Override
    public double getMaxScale() {
        return maxScale;
    }
	
	@Override
    public double getMinScale() {
        return minScale;
    }
	
	@Override
	public ArcGISLayerInfo getParentLayer() {
        return parentLayer;
    }
	
	public void setLayers(ArcGISLayerInfo[] layers) {
        this.layers = layers;
    }
	
	public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }
	
	public void setMinScale(double minScale) {
        this.minScale = minScale;
    }
	
	public void setParentLayer(ArcGISLayerInfo parent) {
        parentLayer = parent;
    }


}
