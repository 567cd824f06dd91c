/*
 * Shows a title-less contact page by loading a bundled HTML asset into the WebView of the shared
 * info layout, choosing the file by the current language code.
 */
package mo.gov.dscc.screens;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import mo.gov.dscc.GGActivity;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;

public class ContactInformationActivity extends GGActivity {

    WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.info_view );
        
        webView = (WebView)findViewById( R.id.webView );
        if( webView != null ) {
            // Colour 0 is fully transparent, so the layout's own background shows behind the page.
            webView.setBackgroundColor(0);
            // The asset name is built from the language code, so a code xx loads
            // contact_information/index_xx.html.
            webView.loadUrl( "file:///android_asset/contact_information/index_" + Settings.getLanguageCode() + ".html" );
        }
    }
    
}
