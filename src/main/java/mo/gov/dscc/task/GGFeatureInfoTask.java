/*
 * Fetches the details of one feature by layer id and numeric id. It uses the copy already held in
 * the feature store when there is one, and otherwise posts a JSON body to the feature details
 * service; getJson then exposes the parsed reply.
 */
package mo.gov.dscc.task;

import java.net.URI;

import mo.gov.dscc.Config;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.util.Log;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class GGFeatureInfoTask extends UrlTask {
	JsonResponse response;
	String layerId;
	int fid;
	
	public GGFeatureInfoTask(String layerId, int fid) {
		this.layerId = layerId;
		this.fid = fid;
		setReferer(Config.getServiceHttpReferer());
	}
	
	/**
	 * Hook for subclasses, called on the background thread when the store already has the feature;
	 * no request is sent in that case.
	 */
	protected void didLoadFeatureFromDatabase(GGFeature feature) {		
	}
	
	@Override
	protected void didSendRequestWithResponse(HttpResponse res) {
		response = new JsonResponse(res);
	}
	
	// Uses the locally stored feature when available, otherwise requests it from the server.
	@Override
	protected HttpResponse doInBackground(Void... stupidApiDesign) {
		// Stays null when the store supplies the feature, so both the task result and getJson are
		// null then.
		HttpResponse response = null;
		GGFeature feature = GGFeatureStore.defaultStore().getFeature(layerId, fid);
		if (feature == null) {
			response = super.doInBackground(stupidApiDesign);
		} else {
			didLoadFeatureFromDatabase(feature);
		}
		return response;
	}
	
	public JSONObject getJson() {
		return response == null ? null : response.getJson();
	}
	
	@Override
	protected void willSendRequest() {
		super.willSendRequest();
			
		String url = Config.getFeatureDetailsUrl();
		setUri(URI.create(url));
		
    	Log.i("DSCC", "Loading feature details: " + layerId + ", " + fid);
		
		// JSONObject.quote escapes and double-quotes the layer id, while the id goes in as a
		// quoted string; layer roads and id 7 give {'layer':"roads",'id':'7'}.
		String body = "{'layer':" + JSONObject.quote(layerId) + ",'id':'" + fid + "'}";
		setPostContent(body);
		setPostContentType("application/json; charset=UTF-8");
	}

}
