/*
 * Converts downloaded bytes into a JSON object through JSONUtil and logs it with an indent of
 * three spaces.
 */
package mo.gov.dscc.util;

import org.json.JSONObject;

public class JsonUrlLoader extends UrlLoader<JSONObject> {
	@Override
	protected JSONObject convert(byte[] data) throws Exception {
		JSONObject ret = JSONUtil.toJSONObject(data);
		Log.i("DSCC", "JSON Data: " + ret.toString(3));
		return ret;
	}

}
