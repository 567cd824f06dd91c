/*
 * Renders the disclaimer HTML asset for one language inside the shared info layout;
 * DisclaimerAcceptanceActivity hosts it as each language tab's content and passes the language
 * number as an extra.
 */
package mo.gov.dscc.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import mo.gov.dscc.Config;
import mo.gov.dscc.GGActivity;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;

public class DisclaimerActivity extends GGActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.info_view );
        
        Intent intent = getIntent();
        // Without the language extra, it falls back to the app's current language setting; with an
        // extra of 2, the page is index_ followed by Config.getLanguageCode(2) and .html.
        int lang = intent.getIntExtra( "language", Settings.getLanguage() );
        
        WebView webView = (WebView)findViewById( R.id.webView );
        
        if( webView != null ) {
            webView.setBackgroundColor(0);
            webView.loadUrl( "file:///android_asset/disclaimer/index_" + Config.getLanguageCode(lang) + ".html" );
        }
    }
    
}
