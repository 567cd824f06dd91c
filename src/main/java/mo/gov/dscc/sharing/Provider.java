/*
 * Serves the sharing QR code as a read-only PNG for content URIs built by ShareActivity.share.
 * openFile decodes a URL-safe Base64 JSON payload from the first path segment and reads x, y and
 * name from it. It asks the current template from GGSmtStore for the share URL, renders that URL
 * as a QR bitmap and returns a descriptor on a temporary PNG file. Failures along the way surface
 * as FileNotFoundException, and insert, query, update and delete do nothing.
 */
package mo.gov.dscc.sharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.esri.core.geometry.Point;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.util.ImageUtil;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.StringUtil;

public class Provider extends ContentProvider {

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		return 0;
	}

	@Override
	public String getType( Uri uri ) {
		// Reported for every URI because openFile either throws or returns a PNG file.
		return "image/png"; //$NON-NLS-1$
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {
		// The name segment after the payload is not read; the name used comes from the decoded
		// payload.
		String path = uri.getPath();
		// format: /<payloadBase64>/<name>.png
		path = StringUtil.trimLeft( path, "/" ); //$NON-NLS-1$
		String base64 = StringUtil.subStringToOccurrenceOfString( path, "/" ); //$NON-NLS-1$
		// URL_SAFE matches the flags ShareActivity encodes with, so "+" and "/" never appear to
		// split the path.
		byte[] data = Base64.decode( base64, Base64.URL_SAFE );
		Map<String, Object> dict = JSONUtil.toMap( data );
		if ( dict == null )
			throw new FileNotFoundException();
		// locate specified point
		double x = MapUtil.getDouble( dict, "x", 0.0, null ); //$NON-NLS-1$
		double y = MapUtil.getDouble( dict, "y", 0.0, null ); //$NON-NLS-1$
		String name = MapUtil.getString( dict, "name", null ); //$NON-NLS-1$
		
		// Missing coordinates default to 0.0, so a point at exactly (0, 0) counts as absent, the
		// same rule ShareActivity applies.
		if ( x == 0.0 && y == 0.0 )
			throw new FileNotFoundException();
		Point pt = new Point( x, y );
		
		GGSharingMessageTemplate smt = GeoGuide.getSmtStore().getSmt();
		// Without a template the download is started for later requests, but this request still
		// fails.
		if ( smt == null ) {
			GeoGuide.getSmtStore().checkForUpdates();
			Log.e( "DSCC", "Sharing template not downloaded" );
			throw new FileNotFoundException();
		}
		
		Uri url = smt.getUrl( pt, name );
		Bitmap bmp = GGSmtStore.makeQRCode( url );
		if ( bmp == null ) {
			Log.e( "DSCC", "Failed to make QR code for URL: " + url ); //$NON-NLS-1$ //$NON-NLS-2$
			throw new FileNotFoundException();
		}
		
		// The bitmap is written to a temp file, which is opened read-only whatever mode was
		// requested.
		File file = ImageUtil.saveBitmapToTempFile( bmp, Bitmap.CompressFormat.PNG, 80, "GeoGuideSharingQR", ".png" ); //$NON-NLS-1$ //$NON-NLS-2$
		if ( file == null || !file.isFile() )
			throw new FileNotFoundException();
		
		return ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY );
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		return 0;
	}

}
