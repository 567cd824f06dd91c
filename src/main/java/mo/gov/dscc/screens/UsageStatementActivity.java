/*
 * Shows the usage statement as a web page in a transparent WebView with JavaScript turned on,
 * loading the URL configured for the current language.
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

public class UsageStatementActivity extends GGActivity {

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
			// The version and device values go to Config.getConfigString along with a key ending
			// in the language code. Nothing is loaded when that lookup returns null.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ver", GeoGuide.getAppVersion());
			params.put("device", "Android");
			String url = Config.getConfigString("usageStatementUrl/" + Settings.getLanguageCode(), null, params);
			if (url != null) {
				webView.loadUrl(url);
			}
		}
	}
}
