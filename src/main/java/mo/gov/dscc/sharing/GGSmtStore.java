/*
 * Keeps the current sharing template. The template is a JSON asset whose remote URL comes from the
 * "shareTemplate" config entry and which is tied to the local file App/sharing/template.json. The
 * store observes its UrlAsset, and whenever data is available it parses the JSON into a
 * GGSharingMessageTemplate and publishes it through setSmt, which fires key-value notifications on
 * kvo. Callers read getSmt and call checkForUpdates when it is still null.
 */
package mo.gov.dscc.sharing;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.net.URL;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UrlAsset;
import mo.gov.dscc.util.qr.QRUtil;

public class GGSmtStore implements UrlAsset.UrlAssetDelegate, UrlAsset.UrlAssetDataObserver {
	
	public final KvoSource kvo = new KvoSource( this );
	
	UrlAsset smtAsset;
	GGSharingMessageTemplate smt;
	
	/**
	 * Returns null for a null URL, so callers treat a missing link and a failed encoding the same
	 * way.
	 */
	public static Bitmap makeQRCode( Uri url ) {
		if ( url == null )
			return null;
		
		return QRUtil.encode( url, 800, 10 );
	}

	public GGSmtStore() {
		super();
		
		// init sharing template asset
		String smtUrlStr = Config.getConfigString( "shareTemplate", null );
		URL resUrl = TypeUtil.toUrl( smtUrlStr );
		File resFollow = GeoGuide.getFile( "App/sharing", "template.json", false, true );
		UrlAsset smtAsset = new UrlAsset( this, resUrl, resFollow, null );
		smtAsset.addDataObserver( this, true, false );
		this.smtAsset = smtAsset;
	}
	
	/**
	 * With no template held, availability is re-checked before the refresh is queued on the
	 * download executor.
	 */
	public void checkForUpdates() {
		if ( this.smt == null ) {
			this.smtAsset.detectDataAvailability();
		}
		this.smtAsset.refresh( ThreadUtil.downloadExecutor.getExecutor() );
	}
	
	public GGSharingMessageTemplate getSmt() {	return this.smt; }
	/**
	 * The "smt" notifications bracket the assignment so observers receive both the old and the new
	 * value.
	 */
	public void setSmt( GGSharingMessageTemplate newValue ) {
		GGSharingMessageTemplate oldValue = this.smt;
		this.kvo.willChangeValueForKey( "smt", oldValue, newValue );
		this.smt = newValue;
		this.kvo.didChangeValueForKey( "smt", oldValue, newValue );
	}
	
	@Override
	@SuppressWarnings( "unchecked" )
	public void urlAssetDataAvailabilityDidChange( UrlAsset urlAsset ) {
		if ( urlAsset.isDataAvailable() ) {
			// update sharing template
			Map<String, Object> root = urlAsset.getJsonMap();
			Map<String, Object> dict = root;
			// The template may sit under a "d" key, and when that key is present the inner map is
			// used. A null map makes createFromMap return null, so setSmt then clears the
			// template.
			if ( dict != null && dict.containsKey( "d" ) )
				dict = MapUtil.getMap( dict, "d", null );
			GGSharingMessageTemplate smt = GGSharingMessageTemplate.createFromMap( dict );
			this.setSmt( smt );
		}
	}

	@Override
	public void urlAssetError( UrlAsset urlAsset ) {
		
	}

	@Override
	public void urlAssetValidateData( UrlAsset urlAsset, byte[] data ) throws Exception {
	}

	@Override
	public void urlAssetValidateFile( UrlAsset urlAsset, File tmpFile ) throws Exception {
	}

}
