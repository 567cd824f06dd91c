/*
 * Builds Apache HttpClient requests and sends them for the app's network calls. The make* methods
 * only assemble a GET, a form POST or a string POST with an optional Referer header, and return
 * null when building fails. post, getHead and request create a new DefaultHttpClient on each call,
 * set a 10-second connection timeout and execute the built request. The content-type helpers read
 * headers from a response or entity and fall back to null or the caller's default when a header is
 * absent. No client or connection state is kept between calls.
 */
package mo.gov.dscc.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpUtil {
    /**
     * Returns the entity's Content-Type header value, or null when the entity or its header is
     * missing.
     */
    public static String getContentType(HttpEntity res) {
        String contentType = null;
        if (res != null) {
            Header h = res.getContentType();
            if (h != null) {
                contentType = h.getValue();
            }
        }
        return contentType;
    }

    /**
     * Returns the value of the first header with the given name, or null if the response or that
     * header is absent.
     */
    public static String getFirstHeaderString(HttpResponse res, String header) {
        String value = null;
        if (res != null) {
            Header h = res.getFirstHeader(header);
            if (h != null) {
                value = h.getValue();
            }
        }
        return value;
    }

    /**
     * Compares first against the full response type, then against only its part before the slash,
     * both ignoring case. For a response of "text/html", "TEXT" and "text/html" match but
     * "text/plain" does not. A response of "text/html; charset=UTF-8" does not match "text/html",
     * because the parameter stays in the full string and the major part is only "text". A null or
     * empty expected type always yields false.
     */
    public static boolean isContentTypeMatching(HttpEntity res, String contentType, boolean isContentTypeMatching) {
        if ((contentType == null) || (contentType.length() == 0)) {
            isContentTypeMatching = false;
        } else {
            String responseContentType = getContentType(res);
            // Without a known response content type the caller's default is returned
            if ((responseContentType != null) && (responseContentType.length() != 0)) {
                if (responseContentType.equalsIgnoreCase(contentType)) {
                    isContentTypeMatching = true;
                } else {
                    int idx = responseContentType.indexOf('/');
                    // Without a slash the whole response type serves as the major part.
                    String major = (idx < 0) ? responseContentType : responseContentType.substring(0, idx);
                    isContentTypeMatching = major.equalsIgnoreCase(contentType);
                }
            }
        }
        return isContentTypeMatching;
    }

    /**
     * Builds a POST whose body is the pairs form-encoded as UTF-8; null or empty data leaves the
     * request without a body. Any failure is logged and null is returned.
     */
    public static HttpPost makeFormPost(URI uri, List<NameValuePair> data, String referer) {
        HttpPost post;
        try {
            post = new HttpPost(uri);
            if (referer != null) {
                post.setHeader("Referer", referer);
            }
            if (data != null && data.size() > 0) {
                post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            }
        } catch (Exception e) {
            Log.e("DSCC", "Error making post request: ", e);
            post = null;
        }
        return post;
    }

    /**
     * Builds a GET that carries the encoded pairs in its query string; failures are logged and
     * give null.
     */
    public static HttpGet makeHttpGet(URI uri, List<NameValuePair> data, String referer) {
        HttpGet get;
        try {
            if (data != null && data.size() > 0) {
                String uriParams = URLEncodedUtils.format(data, "UTF-8");
                String uriDomain = uri.toString();
                boolean hasParams = (uriDomain.indexOf('?') >= 0);
                uri = TypeUtil.toURI(uriDomain + (hasParams ? '&' : '?') + uriParams);
            }
            get = new HttpGet(uri);
            if (referer != null) {
                get.setHeader("Referer", referer);
            }
        } catch (Exception e) {
            Log.e("DSCC", "Error making get request: ", e);
            get = null;
        }
        return get;
    }

    public static HttpPost makeJsonPost(URI uri, Map<?, ?> data, String referer) {
        String dstr = JSONUtil.toString(data);
        return makePost(uri, dstr, "application/json; charset=UTF-8", referer);
    }

    public static HttpPost makeJsonPost(URI uri, JSONObject data, String referer) {
        return makePost(uri, ((data == null) ? null : data.toString()), "application/json; charset=UTF-8", referer);
    }

    /**
     * Attaches the data as a UTF-8 string body and sets Content-Type only when a non-empty type is
     * given; null data leaves the request without a body. Returns null if the encoding is
     * rejected.
     */
    public static HttpPost makePost(URI uri, String data, String contentType, String referer) {
        HttpPost post;
        try {
            post = new HttpPost(uri);
            if (referer != null) {
                post.setHeader("Referer", referer);
            }
            if (data != null) {
                post.setEntity(new StringEntity(data, "UTF-8"));
            }
            if ((contentType != null) && (contentType.length() > 0)) {
                post.setHeader("Content-Type", contentType);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("DSCC", "Error making post request: ", e);
            post = null;
        }
        return post;
    }

    public static HttpResponse post(URI uri, JSONObject data, String referer) throws Exception {
        return post(uri, data.toString(), "application/json; charset=UTF-8", referer);
    }

    public static HttpResponse post(URI uri, String postText, String contentType, String referer) throws Exception {
        Log.d("DSCC", "Posting to '" + uri + "' content: '" + postText + "'");
        // A fresh client is made per call, and only the 10000 ms connect timeout is set, so no
        // read timeout is configured here.
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        HttpPost hp = makePost(uri, postText, contentType, referer);
        return httpClient.execute(hp);
    }

    /**
     * Sends a HEAD request, so the response carries status and headers without a body.
     */
    public static HttpResponse getHead(URI uri) throws Exception {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        HttpHead head = new HttpHead(uri);
        return httpClient.execute(head);
    }

    public static HttpResponse request(Method method, URI uri, List<NameValuePair> data, String referer) throws Exception {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        // Any method other than Post falls through to a GET with the data in the query string.
        HttpUriRequest request = (method == Method.Post ? makeFormPost(uri, data, referer) : makeHttpGet(uri, data, referer));
        return httpClient.execute(request);
    }

    /**
     * Chooses in request between a form-encoded POST and a query-string GET.
     */
    public enum Method {Get, Post}
}
