/*
 * Shows the details of the map feature currently held in GeoGuide's callout info as a sectioned
 * list. There is a Name section with one row per non-empty language variant, a Details section
 * with addresses and option entries, and a loading row while the feature is loading. onCreate
 * takes the feature, registers this activity as its update listener, parses its options and starts
 * a detail load when needed; each update then rebuilds the list on the main thread through
 * refresh, and onDestroy unregisters. Tapping an e-mail, telephone or URL row hands its value to
 * another app through an intent.
 */
package mo.gov.dscc.screens;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGAddress;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGListAdapter;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;

public class FeatureInfoActivity extends ListActivity
implements GGFeature.GGFeatureUpdateListener, AdapterView.OnItemClickListener {

    /**
     * These are the view type ids carried by GGListItem; ListView needs item view types within 0
     * to getViewTypeCount()-1, and ListViewTypeCount supplies that count.
     */
    public static int ListHeader = 0;
    public static int ListInfoRow = 1;
    public static int ListLoadingRow = 2;
    
    public static int ListViewTypeCount = 3;
    
    /**
     * The feature may report an update on a background thread, while list changes belong on the UI
     * thread, so off-main calls are re-posted to the main thread.
     */
    public void featureDidUpdate( GGFeature feature ) {
        
        if( !GeoGuide.isMainThread() )
        {
            ThreadUtil.postOnMainThread( new Runnable() {
                public void run() {
                    refresh();
                }
            } );
        }
        else
        {
            refresh();
        }
    }

    /**
     * Returns the feature being shown, which stays null when no GGFeature was found in onCreate.
     */
    public GGFeature getAttributes() {
        return feature;
    }
    
    /**
     * Builds rows from the inherited items list and picks the layout by each item's view type. A
     * recycled row is reused as it is, since ListView passes back only rows of the same view type.
     */
    class MyListAdapter extends GGListAdapter {

        public View getView( int position, View row, ViewGroup parent ) {
            View view = null;

            // Out-of-range positions and unknown view types fall through and return null.
            if( items != null && position < items.size() ) {
                GGListItem item = items.get( position );

                if( item.getViewType() == ListHeader ) {
                    if( row == null ) {
                        row = UIUtil.inflate( FeatureInfoActivity.this, R.layout.feature_info_row_header );
                    }

                    TextView titleLabel = (TextView)row.findViewById( android.R.id.title );
                    if( titleLabel != null ) {
                        titleLabel.setText( item.getTitle() == null ? "" : item.getTitle().getValue() );
                    }

                    view = row;
                }
                else if( item.getViewType() == ListInfoRow ) {
                    if( row == null ) {
                        row = UIUtil.inflate( FeatureInfoActivity.this, R.layout.feature_info_row );
                    }

                    TextView nameLabel = (TextView)row.findViewById( R.id.nameLabel );
                    if( nameLabel != null ) {
                        nameLabel.setText( item.getTitle() == null ? "" : item.getTitle().getValue() );
                    }
                    
                    TextView valueLabel = (TextView)row.findViewById( R.id.valueLabel );
                    if( valueLabel != null ) {
                        valueLabel.setText( item.getDetailText() == null ? "" : item.getDetailText().getValue() );
                    }

                    view = row;
                }
                else if( item.getViewType() == ListLoadingRow ) {
                    // The loading row has no data to bind, so a recycled row is returned
                    // unchanged.
                    view = row == null ? UIUtil.inflate( FeatureInfoActivity.this, R.layout.row_loading ) : row;
                }
            }
            return view;
        }

        public int getViewTypeCount() {
            return ListViewTypeCount;
        }

        /**
         * Does nothing, because this list has no editing mode.
         */
        public void setEditing( View row, boolean editing ) {
        }

        public GGListItem getListItem( int position ) {
            // Bounds-checked lookup that gives null for negative or too-large positions and when
            // no items are set.
            return items != null && position>=0 && position<items.size() ? items.get( position ) : null;
        }
    }
    
    /**
     * Payload attached to tappable rows: type is EMAIL, TEL or URL as set in refresh, and value is
     * the raw option text that onItemClick acts on.
     */
    static class FeatureRowData {
        String type;
        GGString value;
        
        FeatureRowData( String type, GGString value ) {
            this.type = type;
            this.value = value;
        }
    }
    
    MyListAdapter myListAdapter = new MyListAdapter();

    /**
     * True only if the device reports telephony; this both enables TEL rows in refresh and gates
     * the call dialog in onItemClick.
     */
    private boolean hasPhone() {
        PackageManager pm = getPackageManager();
        return pm == null ? false : pm.hasSystemFeature( PackageManager.FEATURE_TELEPHONY );
    }
    
    GGFeature feature;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        setContentView( R.layout.feature_info );
        
        ListView lv = getListView();
        if( lv != null ) {
            lv.setOnItemClickListener( this );
        }
        
        findViewById( R.id.dismissButton );
        
        UIUtil.setOnClickListener( this, R.id.dismissButton, new View.OnClickListener() {
            public void onClick( View v ) {
                finish();
            }
        });
        
        // The feature comes from the shared callout info, not from the intent. If the callout's
        // pin is not a GGFeature, feature stays null and the screen closes at once.
        GGCalloutInfo info = GeoGuide.getInstance().getCalloutInfo();
        if( info != null ) {
            GGPin pin = info.getFeature();
            feature = pin instanceof GGFeature ? (GGFeature)info.getFeature() : null;
        }
        
        if( feature != null ) {
            setListAdapter( myListAdapter );

            // The listener is added before details are loaded, so updates raised by that load
            // reach featureDidUpdate; onDestroy removes it again.
            feature.addUpdateListeners( this );
            
            feature.parseOptionsXml();

            // Details are fetched only for features that are not database records and have no
            // last-update time yet.
            if( feature.isDatabaseRecord() != true && feature.getLastUpdate() == null ) {
                feature.loadDetails();
            }

            // Shows what is available now; later changes are redrawn through featureDidUpdate.
            refresh();
        }
        else {
            finish();
        }
    }
    
    protected void onDestroy() {
        super.onDestroy();

        if( feature != null ) {
            feature.removeUpdateListener( this );
        }
    }
    
    public void onItemClick( AdapterView<?> adapterView, View row, int position, long arg3 ) {
        GGListItem item = myListAdapter.getListItem( position );

        // Only info rows carrying FeatureRowData react to taps; headers, the loading row, fax
        // rows, address rows and other option rows do nothing.
        if( item.getViewType() == ListInfoRow ) {
            Object data = item.getData();
            if( data instanceof FeatureRowData ) {
                FeatureRowData rowData = (FeatureRowData)data;
                String value = rowData.value == null ? null : rowData.value.getValue();
                
                // Empty values are ignored. A failure to start an activity, such as no app
                // handling the intent, is caught and only logged.
                if( value != null && value.length() > 0 ) {
                    try {
                        if( "EMAIL".equals( rowData.type ) ) {
                            Intent intent = new Intent( Intent.ACTION_SEND );
                            // The message/rfc822 type targets e-mail apps in the chooser, and the
                            // recipient goes in EXTRA_EMAIL as a one-element array.
                            intent.setType( "message/rfc822" );
                            intent.putExtra( Intent.EXTRA_EMAIL, new String[] { value } );
                            startActivity( Intent.createChooser( intent, null ) );
                        }
                        else if( "TEL".equals( rowData.type ) ) {
                            if( hasPhone() ) {
                                // Only the first comma-separated number is used, reduced to digits
                                // and '+': "+853 2833-1234, 2833-5678" becomes "+85328331234".
                                final String phone = value.split( "," )[ 0 ].replaceAll( "[^\\d\\+]", "" );
                                
                                AlertDialog.Builder alert = new AlertDialog.Builder( this );
                                alert.setTitle( R.string.common_appName );
                                // The %@ placeholder of msg_call is replaced by the cleaned
                                // number; because that number holds only digits and '+',
                                // replaceFirst finds no $ or backslash to treat specially.
                                alert.setMessage( GeoGuide.getContext().getResources().getString( R.string.msg_call ).replaceFirst( "%@", phone ) );
                                alert.setPositiveButton( Strings.getString( "common.ok" ), new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int whichButton ) {
                                        // ACTION_CALL places the call without an extra dialer
                                        // step, and Android requires the CALL_PHONE permission for
                                        // it.
                                        Intent intent = new Intent( Intent.ACTION_CALL );
                                        intent.setData( Uri.parse( "tel:" + phone ) );
                                        startActivity( intent );
                                    }
                                } );

                                alert.setNegativeButton( Strings.getString( "common.cancel" ), new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int whichButton ) {
                                    }
                                });
                                alert.show();
                            }
                        }
                        else if( "URL".equals( rowData.type ) ) {
                            if( value.indexOf( "://" ) == -1 ) {
                                value = "http://" + value;
                            }
                            Intent intent = new Intent( Intent.ACTION_VIEW );
                            intent.setData( Uri.parse( value ) );
                            startActivity( intent );
                        }
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }

    /**
     * Builds a fresh item list from the feature's current state and hands it to the adapter; it
     * runs on creation and after every feature update.
     */
    public void refresh()
    {
        ArrayList<GGListItem> items = new ArrayList< GGListItem >();

        if( feature != null )
        {
            GGString name = feature.getName();
            if( name != null )
            {
                ArrayList< GGListItem > names = new ArrayList< GGListItem >();
                GGListItem item;

                // Each non-empty language variant gets its own row, titled with the name label in
                // that language (1 to 4, the same numbering as the disclaimer tabs), and it binds
                // a copy of the name rather than the feature's own name object.
                if( name.getValueTc() != null && name.getValueTc().length() > 0 )
                {
                    item = new GGListItem( ListInfoRow );
                    item.setTitle( GGString.create( Strings.getString( "common.name", 1 ) ) );
                    item.setDetailText( name.copy().bindToLanguage( 1 ) );
                    names.add( item );
                }

                if( name.getValueSc() != null && name.getValueSc().length() > 0 )
                {
                    item = new GGListItem( ListInfoRow );
                    item.setTitle( GGString.create( Strings.getString( "common.name", 2 ) ) );
                    item.setDetailText( name.copy().bindToLanguage( 2 ) );
                    names.add( item );
                }

                if( name.getValueEn() != null && name.getValueEn().length() > 0 )
                {
                    item = new GGListItem( ListInfoRow );
                    item.setTitle( GGString.create( Strings.getString( "common.name", 3 ) ) );
                    item.setDetailText( name.copy().bindToLanguage( 3 ) );
                    names.add( item );
                }

                if( name.getValuePt() != null && name.getValuePt().length() > 0 ) {
                    item = new GGListItem( ListInfoRow );
                    item.setTitle( GGString.create( Strings.getString( "common.name", 4 ) ) );
                    item.setDetailText( name.copy().bindToLanguage( 4 ) );
                    names.add( item );
                }

                // The Name header is added only when at least one variant produced a row.
                if( names.size() > 0 )
                {
                    item = new GGListItem( ListHeader );
                    item.setTitle( Strings.getGGString( "common.name" ) );

                    items.add( item );
                    items.addAll( names );
                }
            }

            ArrayList< GGListItem > details = new ArrayList< GGListItem >();

            // Show multiple lines of address
            if( feature.getAddresses() != null ) {
                int i = 0;
                for( GGAddress addr : feature.getAddresses() ) {
                    GGListItem item = new GGListItem( ListInfoRow );
                    // Only the first address row gets the Address title; later rows keep a null
                    // title, which getView shows as empty, so they read as continuation lines.
                    if( i++ == 0 ) {
                        item.setTitle( Strings.getGGString( "common.address" ) );
                    }
                    item.setDetailText( addr.getAddress() );
                    details.add( item );
                }
            }
            
            // The LinkedHashMap keeps insertion order, so rows appear in the order the feature
            // stores its options. TEL, EMAIL and URL rows carry FeatureRowData for tapping, while
            // FAX and unknown keys are display-only, with the raw key as the title for unknown
            // ones.
            LinkedHashMap< String, GGString > options = feature.getOptions();
            if( options != null ) {
                boolean hasPhone = hasPhone();
    
                for( Map.Entry< String, GGString > e : options.entrySet() ) {
                    String key = e.getKey();
                    GGString value = e.getValue();
                    
                    if( "TEL".equals( key ) ) {
                        GGListItem item = new GGListItem( ListInfoRow );
                        item.setTitle( Strings.getGGString( "common.tel" ) );
                        item.setDetailText( value );
                        item.setData( new FeatureRowData( "TEL", value ) );
                        // TEL rows are enabled only on devices with telephony.
                        item.setEnabled( hasPhone );
                        details.add( item );
                    }
                    else if( "FAX".equals( key ) ) {
                        GGListItem item = new GGListItem( ListInfoRow );
                        item.setTitle( Strings.getGGString( "common.fax" ) );
                        item.setDetailText( value );
                        details.add( item );
                    }
                    else if( "EMAIL".equals( key ) ) {
                        GGListItem item = new GGListItem( ListInfoRow );
                        item.setTitle( Strings.getGGString( "common.email" ) );
                        item.setDetailText( value );
                        item.setData( new FeatureRowData( "EMAIL", value ) );
                        item.setEnabled( true );
                        details.add( item );
                    }
                    else if( "URL".equals( key ) ) {
                        GGListItem item = new GGListItem( ListInfoRow );
                        item.setTitle( Strings.getGGString( "common.url" ) );
                        item.setDetailText( value );
                        item.setData( new FeatureRowData( "URL", value ) );
                        item.setEnabled( true );
                        details.add( item );
                    }
                    else {
                        GGListItem item = new GGListItem( ListInfoRow );
                        item.setTitle( GGString.create( key ) );
                        item.setDetailText( value );
                        details.add( item );
                    }
                }
            }

            // The Details header appears only when at least one address or option row exists.
            if( details.size() > 0 ) {
                GGListItem item = new GGListItem( ListHeader );
                item.setTitle( Strings.getGGString( "common.details" ) );

                items.add( item );
                items.addAll( details );
            }

            // A trailing loading row is added while the feature reports that it is still loading.
            if( feature.isLoading() ) {
                GGListItem item = new GGListItem( ListLoadingRow );
                items.add( item );
            }
        }
        
        if( myListAdapter != null ) {
            myListAdapter.setItems( items );
        }
    }
}
