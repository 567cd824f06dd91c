/*
 * Shows the user guide as a web page in a transparent WebView with JavaScript turned on, loading
 * the URL configured for the current language.
 */
package mo.gov.dscc.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.GGActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;

public class UserGuideActivity extends GGActivity {

	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.info_view);

		webView = (WebView) findViewById(R.id.webView);

		if (webView != null) {

			// Colour 0 is fully transparent, so whatever is behind the WebView in the layout shows
			// through.
			webView.setBackgroundColor(0);

			WebSettings webSettings = webView.getSettings();
			if (webSettings != null) {
				webSettings.setJavaScriptEnabled(true);
			}
			// The app version and device name are passed with a key built from the language code,
			// for example "userGuideUrl/" followed by that code. A null result leaves the view
			// empty.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ver", GeoGuide.getAppVersion());
			params.put("device", "Android");
			String url = Config.getConfigString("userGuideUrl/" + Settings.getLanguageCode(), null, params);
			if (url != null) {
				webView.loadUrl(url);
			}
		}
	}
}
