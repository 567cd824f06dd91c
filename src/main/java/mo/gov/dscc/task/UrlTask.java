/*
 * Base AsyncTask that performs one HTTP POST to mUri in the background and gives subclasses two
 * hooks around it. Subclasses configure the request in willSendRequest, which runs first inside
 * doInBackground. They read the reply in didSendRequestWithResponse, which runs after the send
 * even when it failed, and then receives null. The body is either raw content with its own type
 * or, when no raw content is set, the accumulated form parameters.
 */
package mo.gov.dscc.task;

import android.os.AsyncTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import mo.gov.dscc.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UrlTask extends AsyncTask<Void, Void, HttpResponse> {
	protected Exception mError;
	protected ArrayList<NameValuePair> mParams = null;
	protected String mPostContent = null;
	protected String mPostContentType = null;
	protected String mReferer = null;
	protected URI mUri;
	
	public UrlTask() {
	}
	
	public UrlTask(URI uri) {
		mUri = uri;
	}
	
	/**
	 * A null object still adds the name with a null value rather than skipping the parameter.
	 */
	public void addJsonParam(String name, JSONObject obj) {
		if (obj == null) {
			addParam(name, null);
		} else {
			addParam(name, obj.toString());
		}
	}
	
	public void addJsonParam(String name, Map<String, ?> obj) {
		if (obj == null) {
			addParam(name, null);
		} else {
			addParam(name, new JSONObject(obj).toString());
		}
	}
	
	public void addParam(String name, String value) {	
		// Parameters are appended in call order, and a repeated name adds a second pair.
		getParams().add(new BasicNameValuePair(name, value));
	}
	
	protected void didSendRequestWithResponse(HttpResponse res) {
	}
	
	// Sends the raw post content if set, otherwise posts the form parameters.
	@Override
	protected HttpResponse doInBackground(Void... stupidApiDesign) {
		willSendRequest();
		HttpResponse ret = null;
		try {
			if (mPostContent != null) {
				ret = HttpUtil.post(mUri, mPostContent, mPostContentType, mReferer);
			} else {
				ret = HttpUtil.request(HttpUtil.Method.Post, mUri, mParams, mReferer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mError = e;
		}
		didSendRequestWithResponse(ret);
		return ret;
	}

	public Exception getError() {
		return mError;
	}
	
	public ArrayList<NameValuePair> getParams() {
		if (mParams == null) {
			mParams = new ArrayList<NameValuePair>();
		}
		return mParams;
	}
	
	public String getPostContent() {
		return mPostContent;
	}

	public String getPostContentType() {
		return mPostContentType;
	}
	
	public String getReferer() {
		return mReferer;
	}

	public URI getUri() {
		return mUri;
	}

	public void setError(Exception error) {
		mError = error;
	}
	
	public void setPostContent(String postContent) {
		mPostContent = postContent;
	}
	
	public void setPostContentType(String postContentType) {
		mPostContentType = postContentType;
	}
	
	public void setReferer(String referer) {
		mReferer = referer;
	}
	
	public void setUri(URI uri) {
		mUri = uri;
	}
		
	protected void willSendRequest() {
	}
}
