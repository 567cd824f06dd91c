/*
 * Acts as a gate in front of the map. If the disclaimer was accepted before, it goes straight to
 * MapActivity. Otherwise it shows four language tabs, each hosting a DisclaimerActivity given a
 * language number from 1 to 4, and switches the app language as the user changes tab. The accept
 * button records acceptance and continues to the map. showMainView forwards any x, y and name
 * query parameters of the launching URI to the map as a shared location, then finishes this
 * activity.
 */
package mo.gov.dscc.screens;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UIUtil;

public class DisclaimerAcceptanceActivity extends TabActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When acceptance is already recorded, no layout is ever set here; showMainView starts the
        // map and finishes this activity.
        if( Settings.isDisclaimerAccepted() ) {
            showMainView();
        }
        else {
            // Must precede setContentView, since Android rejects window feature requests once
            // content has been set.
            requestWindowFeature( Window.FEATURE_NO_TITLE );

            setContentView( R.layout.disclaimer_accept_view );
            
            TabHost tabHost = getTabHost();

            // The tab id is what onTabChanged hands to Config.getLanguage, and the integer extra
            // is the language that DisclaimerActivity renders inside this tab.
            TabHost.TabSpec tabTc = tabHost.newTabSpec( "tc" );
            tabTc.setIndicator( "繁體中文" );
            Intent tabTcIntent = new Intent( this, DisclaimerActivity.class );
            tabTcIntent.putExtra( "language", 1 );
            tabTc.setContent( tabTcIntent );
            tabHost.addTab( tabTc );

            TabHost.TabSpec tabSc = tabHost.newTabSpec( "sc" );
            tabSc.setIndicator( "简体中文" );
            Intent tabScIntent = new Intent( this, DisclaimerActivity.class );
            tabScIntent.putExtra( "language", 2 );
            tabSc.setContent( tabScIntent );
            tabHost.addTab( tabSc );

            TabHost.TabSpec tabEn = tabHost.newTabSpec( "en" );
            tabEn.setIndicator( "English" );
            Intent tabEnIntent = new Intent( this, DisclaimerActivity.class );
            tabEnIntent.putExtra( "language", 3 );
            tabEn.setContent( tabEnIntent );
            tabHost.addTab( tabEn );

            TabHost.TabSpec tabPt = tabHost.newTabSpec( "pt" );
            tabPt.setIndicator( "Português" );
            Intent tabPtIntent = new Intent( this, DisclaimerActivity.class );
            tabPtIntent.putExtra( "language", 4 );
            tabPt.setContent( tabPtIntent );
            tabHost.addTab( tabPt );
            
            // Resize tab height
            TabWidget tw = tabHost.getTabWidget();
            // Each child of the TabWidget is one tab indicator, so the loop reaches all four tabs.
            if( tw != null ) {
                for( int i = 0; i < tw.getChildCount(); i++ ) {
                    View v = tw.getChildAt( i );
                    UIUtil.setLayoutSize( v, null, 35, true );
                }
            }
            
            // The listener is registered after the tabs are added, so it fires on the user's tab
            // switches and not for the first tab shown initially; each switch changes the app-wide
            // language setting immediately.
            tabHost.setOnTabChangedListener(
                    new TabHost.OnTabChangeListener() {
                        public void onTabChanged( String tabId ) {
                            int lang = Config.getLanguage( tabId );
                            Settings.setLanguage( lang );
                        }
                    });

            UIUtil.setOnClickListener( this, R.id.acceptButton, new View.OnClickListener() {
                public void onClick( View v ) {
                    // Acceptance is recorded through Settings before leaving for the map.
                    Settings.setDisclaimerAccepted( true );
                    showMainView();
                }
            } );
            
        }
    }
    
    /**
     * Starts MapActivity and finishes this activity. Called off the main thread, it only re-posts
     * itself to the main thread and returns, so the activity work always runs on the UI thread.
     */
    private void showMainView()
    {
        if( !GeoGuide.isMainThread() )
        {
            ThreadUtil.postOnMainThread( new Runnable() {
                public void run() {
                    showMainView();
                }} );
        }
        else
        {
            Intent intent = new Intent( this, MapActivity.class );
            // With CLEAR_TOP, if a MapActivity is already in the task, the activities above it are
            // removed and that instance is brought forward instead of stacking another one.
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

            // The launching intent may carry a data URI with x, y and name query parameters, for
            // example when a shared location link opens the app.
            Intent i = getIntent();
            Uri uri = i.getData();
            
            if( uri != null ) {
                // Double.MIN_VALUE, the smallest positive double, is the "did not parse" sentinel,
                // so a coordinate equal to it is treated as missing.
                double x = TypeUtil.toDouble( uri.getQueryParameter( "x" ), Double.MIN_VALUE );
                double y = TypeUtil.toDouble( uri.getQueryParameter( "y" ), Double.MIN_VALUE );
                String name = uri.getQueryParameter( "name" );
                
                if( x != Double.MIN_VALUE && y != Double.MIN_VALUE ) {
                    // The raw query strings are forwarded, not the parsed doubles:
                    // ?x=113.5&y=22.19&name=Hall gives center "113.5,22.19" and sharedLocationName
                    // "Hall"; name may be null when absent.
                    intent.putExtra( "center", uri.getQueryParameter( "x" ) + "," + uri.getQueryParameter( "y" ) );
                    intent.putExtra( "sharedLocationName", name );
                }
            }

            startActivity( intent );

            // Finishing removes this gate from the back stack, so Back from the map does not
            // return here.
            finish();
        }
    }
    
}
