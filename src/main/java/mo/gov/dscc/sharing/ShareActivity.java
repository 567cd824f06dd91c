/*
 * Shows the QR code for a point passed as "x" and "y" intent extras with an optional "name", and
 * offers dismiss, save and share buttons. onCreate builds the share URL from the store's current
 * template and renders it once. It finishes at once when the point is (0, 0), no template is
 * loaded or the QR code cannot be made. Saving writes the bitmap to the photo gallery through
 * Storage. Sharing sends the subject and body filled from the template and attaches a content URI
 * whose payload lets Provider rebuild the same QR code, not the bitmap itself.
 */
package mo.gov.dscc.sharing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.esri.core.geometry.Point;

import java.util.HashMap;
import java.util.Map;

import mo.gov.dscc.GGActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.Storage;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.UIUtil;

/**
 * Displays a QR code representing a requested point. The QR code can be dismissed, saved to the photo gallery or shared.
 *
 */
public class ShareActivity extends GGActivity {
	ImageView qrCodeImageView;
	
	/**
	 * An absent or empty name extra falls back to the localized shared-location string.
	 */
	private String getPlaceName() {
		String placeName = this.getIntent().getStringExtra( "name" ); //$NON-NLS-1$
		if ( placeName == null || placeName.length() == 0 )
			placeName = Strings.getString( "share.sharedLocation" ); //$NON-NLS-1$
		return placeName;
	}

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.setContentView( R.layout.share );
        
        double x = this.getIntent().getDoubleExtra( "x", 0 ); //$NON-NLS-1$
        double y = this.getIntent().getDoubleExtra( "y", 0 ); //$NON-NLS-1$
        final String placeName = this.getPlaceName();
        // Missing extras default to 0, so a point at exactly (0, 0) cannot be shared; Provider
        // applies the same rule.
        if ( x == 0 && y == 0 ) {
        	// invalid point, unable to share
        	this.finish();
        } else {
        	Uri url;
        	Bitmap bmp;
        	final Point pt = new Point( x, y );
        	final GGSharingMessageTemplate smt = GeoGuide.getSmtStore().getSmt();
        	// The download is only started here; the screen closes, and the user must open it
        	// again once the template has arrived.
        	if ( smt == null ) {
        		GeoGuide.getSmtStore().checkForUpdates();
        		Log.e( "DSCC", "Sharing template not downloaded" );
        		this.finish();
        	} else {
        		url = smt.getUrl( pt, placeName );
	        	// qrBmp is a final copy for the click listeners below, which capture it along with
	        	// placeName, smt, url and pt.
	        	final Bitmap qrBmp = bmp = GGSmtStore.makeQRCode( url );
	        	if ( bmp == null ) {
	        		// failure, don't continue displaying UI as image can't be shared
	        		Log.e( "DSCC", "Failed to make QR code for URL: " + url ); //$NON-NLS-1$ //$NON-NLS-2$
	        		this.finish();
	        	} else {
		        	this.qrCodeImageView = UIUtil.findViewById( this, R.id.qrCode, ImageView.class );
		        	if ( this.qrCodeImageView != null )
		        		this.qrCodeImageView.setImageBitmap( bmp );
		        	
		        	UIUtil.setOnClickListener( this, R.id.dismissButton, new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							ShareActivity.this.finish();
						}
		        	} );
		        	
		        	UIUtil.setOnClickListener( this, R.id.saveButton, new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							ShareActivity.this.save( qrBmp, placeName );
						}
		        	} );
		        	
		        	UIUtil.setOnClickListener( this, R.id.shareButton, new View.OnClickListener() {
						@SuppressWarnings( "deprecation" )
						@Override
						public void onClick( View v ) {
							ShareActivity.this.share( qrBmp, smt, url, pt, placeName );
						}
		        	} );
	        	}
        	}
        }
    }
    
    private void save( Bitmap bmp, String name ) {
    	if ( bmp == null )
    		return;
    	
    	// Stored as JPEG at quality 50; a null returned URI means the insert failed and selects
    	// the failure toast.
    	Uri url = Storage.insertImage( this, bmp, Bitmap.CompressFormat.JPEG, 50, null, name, name );
		Log.i( "DSCC", "Saved image to " + url ); //$NON-NLS-1$ //$NON-NLS-2$
    	if ( url != null ) {
    		Toast.makeText( this, Strings.getString( "share.savedToPhotoGallery" ), Toast.LENGTH_SHORT ).show(); //$NON-NLS-1$
    	} else {
    		Toast.makeText( this, Strings.getString( "share.failedToSaveToPhotoGallery" ), Toast.LENGTH_SHORT ).show(); //$NON-NLS-1$
    	}
    }
    
    private void share( Bitmap bmp, GGSharingMessageTemplate smt, Uri url, Point pt, String name ) {
    	if ( smt == null )
    		return;
    	
    	if ( bmp == null )
    		return;
    	
    	if ( url == null )
    		return;
    	
    	if ( pt == null )
    		return;
    	
    	// Here a non-null url is passed, so ${url} becomes the share URL and ${name} is inserted
    	// without encoding.
    	String subject = smt.getSubject( pt, url, name );
    	String body = smt.getBody( pt, url, name );
    	
    	// encode the point and name into a content URI served by Provider
    	Map<String, Object> dict = new HashMap<String, Object>();
    	dict.put( "x", pt.getX() ); //$NON-NLS-1$
    	dict.put( "y", pt.getY() ); //$NON-NLS-1$
    	dict.put( "name", name ); //$NON-NLS-1$
    	String str = JSONUtil.toString( dict );
    	// NO_WRAP keeps the payload free of line breaks and URL_SAFE keeps it a single path
    	// segment; Provider decodes it with URL_SAFE.
    	String base64 = Base64.encodeToString( str.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE );
    	// The trailing URL-encoded name ending in .png is not read by Provider. The bmp argument
    	// is never attached either, because the receiving app gets an image Provider regenerates
    	// from x, y and name.
    	String shareUrlStr = "content://mo.gov.dscc.sharing/" + base64 + "/" + StringUtil.urlEncode( name ) + ".png"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	
    	Intent share = new Intent( Intent.ACTION_SEND );  
    	share.setType( "image/png" ); //$NON-NLS-1$
    	share.putExtra( Intent.EXTRA_SUBJECT, subject ); 
    	share.putExtra( Intent.EXTRA_TEXT, body );
    	share.putExtra( Intent.EXTRA_STREAM, Uri.parse( shareUrlStr ) );
    	
    	this.startActivity( share );
    }

}
