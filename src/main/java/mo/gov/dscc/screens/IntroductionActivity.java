/*
 * Shows a title-less introduction page by loading a bundled HTML asset into the WebView of the
 * shared info layout, choosing the file by the current language code.
 */
package mo.gov.dscc.screens;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import mo.gov.dscc.GGActivity;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;

public class IntroductionActivity extends GGActivity {

    WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.info_view );
        
        webView = (WebView)findViewById( R.id.webView );
        if( webView != null ) {
            // Colour 0 is fully transparent, so the layout's background shows behind the page.
            webView.setBackgroundColor(0);
            // A language code xx selects introduction/index_xx.html.
            webView.loadUrl( "file:///android_asset/introduction/index_" + Settings.getLanguageCode() + ".html" );
        }
    }
    
}
