/*
 * Reads an HTTP response once into plain fields: the entity's content encoding, length and type
 * headers, and its body parsed as a JSON object. Failures while reading or parsing are stored in
 * error instead of thrown, so callers check getError or a null getJson.
 */
package mo.gov.dscc.task;

import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JSONUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class JsonResponse {
	String contentEncoding;
	long contentLength;
	String contentType;
	Exception error;
	JSONObject json;
	
	public JsonResponse(HttpResponse res) {
		read(res);
	}
	
	public String getContentEncoding() {
		return contentEncoding;
	}
	
    public long getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public Exception getError() {
		return error;
	}

	public JSONObject getJson() {
		return json;
	}

	public void read(HttpResponse res) {
    	// Clears every field first, so reading a null response or one without an entity leaves the
    	// object empty rather than holding values from an earlier read.
    	json = null;
    	contentEncoding = null;
    	contentLength = 0;
    	contentType = null;
    	error = null;
    	
    	if (res != null) {
	 	    HttpEntity ent = res.getEntity();
	    	if (ent != null) {
	    		if (ent.getContentEncoding() != null) {
	    			contentEncoding = ent.getContentEncoding().getValue();
	    		}
	    		// Content length is whatever the entity reports, which is negative when the length
	    		// is unknown.
	    		contentLength = ent.getContentLength();
	    		if (ent.getContentType() != null) {
	    			contentType = ent.getContentType().getValue();
	    		}
	    		try {
	    			String jsonStr = IOUtil.readAsString(ent.getContent());
			    	json = JSONUtil.parse(jsonStr);
				} catch (Exception e) {
					e.printStackTrace();
					error = e;
				}
	    	}
    	}
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public void setError(Exception error) {
		this.error = error;
	}
	
	public void setJson(JSONObject json) {
		this.json = json;
	}
}
