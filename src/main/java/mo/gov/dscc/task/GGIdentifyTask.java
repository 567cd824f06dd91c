/*
 * Builds and posts an identify request for a map point to the configured identify service, then
 * parses the first entry of the reply's results array. willSendRequest turns the
 * IdentifyParameters into form parameters on the background thread. didSendRequestWithResponse
 * wraps the reply, carries over any request error and stores the parsed result for
 * getIdentifyResult.
 */
package mo.gov.dscc.task;

import android.text.TextUtils;

import com.esri.core.geometry.Point;
import com.esri.core.tasks.identify.IdentifyParameters;

import java.net.URI;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.GGIdentifyResult;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.TypeUtil;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GGIdentifyTask extends UrlTask {
	GGIdentifyResult identifyResult;
	JsonResponse response;
	IdentifyParameters params;
	
	/**
	 * Always starts from all and appends the layer ids after a colon when any are given; layers 2
	 * and 5 give all:2,5, and null or empty layers give just all.
	 */
	public static String layerString(int layerMode, int[] layers) {
		String ret = "all";
		switch (layerMode) {
		}
		
		if (layers != null && layers.length != 0) {
			ret += ":" + TextUtils.join(",", TypeUtil.toWrappers(layers));
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the response, its JSON or the results array is missing or empty; a missing
	 * results key raises JSONException, which is printed and also yields null.
	 */
	public static GGIdentifyResult parse(JsonResponse res) {
		GGIdentifyResult ret = null;
		if (res != null) {
			JSONObject json = res.json;
			if (json != null) {
				try {
					JSONArray results = json.getJSONArray("results");
					if (results != null && results.length() != 0) {
						JSONObject res0 = results.getJSONObject(0);
						if (res0 != null) {
							ret = GGIdentifyResult.parse(res0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	public GGIdentifyTask(IdentifyParameters params) {
		this.params = params;
		setReferer(Config.getServiceHttpReferer());
	}
	
	@Override
	protected void didSendRequestWithResponse(HttpResponse res) {
		response = new JsonResponse(res);
		// Copies the request error only when reading the body produced none, so a body read error
		// takes precedence.
		if (getError() != null && response.error == null) {
			response.error = getError();
		}
		identifyResult = parse(response);
	}

	public GGIdentifyResult getIdentifyResult() {
		return identifyResult;
	}
	
	public JsonResponse getResponse() {
		return response;
	}
	
	@Override
	protected void willSendRequest() {
		super.willSendRequest();
			
		if (params != null) {
			
			String url = Config.getIdentifyTaskUrl() + "/identify";
			setUri(URI.create(url));

			addParam("geometryType", "esriGeometryPoint");
			// The geometry is cast to Point, so the parameters must hold a point.
			addJsonParam("geometry", GGUtil.toJson((Point)params.getGeometry(), params.getSpatialReference()));
			addJsonParam("sr", GGUtil.toJson(params.getSpatialReference()));
			addParam("layers", layerString(params.getLayerMode(), params.getLayers()));
			addParam("layerDefs", "");
			addParam("time", "");
			addParam("layerTimeOptions", "");
			addParam("tolerance", "" + params.getTolerance());
			addJsonParam("mapExtent", GGUtil.toJson(params.getMapExtent(), params.getSpatialReference()));
			addParam("imageDisplay", params.getMapWidth() + "," + params.getMapHeight() + "," + GeoGuide.getScreenDpi());
			addParam("returnGeometry", params.getReturnGeometry() ? "true" : "false");
			addParam("maxAllowableOffset", "");
			addParam("f", "pjson");
		}
	}
}
