/*
 * Holds a sharing message template (subject, body and URL text plus a last-update string) read
 * from a map, and fills in its placeholders for a given point and place name. createFromMap builds
 * an instance through update. The getters that take a point all call substitute, which replaces
 * ${url}, ${x}, ${y} and ${name} in the stored text. The URL form URL-encodes the name because it
 * passes no url argument, while subject and body insert the name as it is.
 */
package mo.gov.dscc.sharing;

import android.net.Uri;

import com.esri.core.geometry.Point;

import java.util.Map;

import mo.gov.dscc.model.GGString;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.TypeUtil;

public class GGSharingMessageTemplate {
	/**
	 * Longest name kept before truncation: a longer name keeps its first 256 characters and gains
	 * "...", so at most 259 characters are inserted.
	 */
	public static final int MaxName = 256;
	
	GGString subject;
	GGString body;
	String url;
	String lastUpdate;
	
	public static GGSharingMessageTemplate createFromMap( Map<String, Object> map ) {
		if ( map == null )
			return null;
		GGSharingMessageTemplate smt = new GGSharingMessageTemplate();
		smt.update( map );
		return smt;
	}
	
	public GGSharingMessageTemplate() {
		super();
	}
	

	public GGString getBody() {
		return body;
	}
	
	public String getBody( Point pt, Uri url, String name ) {
		if ( this.body == null )
			return null;
		
		return substitute( this.body.getValue(), pt, url, name );
	}
	
	public String getLastUpdate() {
		return lastUpdate;
	}
	
	public GGString getSubject() {
		return subject;
	}
	
	public String getSubject(  Point pt, Uri url, String name  ) {
		if ( this.subject == null )
			return null;
		
		return substitute( this.subject.getValue(), pt, url, name );
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Passes a null url so substitute URL-encodes the name; if no url text was loaded, substitute
	 * returns null and that null is handed to toUri.
	 */
	public Uri getUrl( Point pt, String name  ) {
		String str = substitute( this.url, pt, null, name );
		return TypeUtil.toUri( str );
	}
	
	
	public void setBody( GGString value ) {
		this.body = value;
	}
	
	public void setLastUpdate( String value ) {
		this.lastUpdate = value;
	}
	
	public void setSubject( GGString value ) {
		this.subject = value;
	}
	
	public void setUrl( String value ) {
		this.url = value;
	}
	
	String substitute( String str, Point pt, Uri url, String name ) {
		if ( str == null )
			return null;
		
		if ( name == null )
			name = "";
		
		// keep the name to at most MaxName characters
		if ( name.length() > MaxName )
			name = name.substring( 0, MaxName ) + "...";
		
		// Each placeholder is replaced at every occurrence, and ${url}, ${x} and ${y} stay in
		// place when their argument is null, while ${name} is always replaced because name
		// defaults to empty. Example: "q=${x},${y}" with point (1.5, 2.0) becomes "q=1.5,2.0".
		String result = str;
		if ( url != null )
			result = result.replace( "${url}", url.toString() );
		if ( pt != null ) {
			result = result.replace( "${x}", String.valueOf( pt.getX() ) );
			result = result.replace( "${y}", String.valueOf( pt.getY() ) );
		}
		
		// without a url the template is the share url itself, so the name is url-encoded
		if ( url == null )
			result = result.replace( "${name}", StringUtil.urlEncode( name ) );
		else
			result = result.replace( "${name}", name );
		
		return result;
	}

	/**
	 * Overwrites all four fields, passing null as the default for each key, so a partial map does
	 * not merge with earlier values.
	 */
	public void update( Map<String, Object> dict ) {
		if ( dict == null )
			return;
		
		this.url = MapUtil.getString( dict, "url", null );
		this.subject = GGString.createFromMap( MapUtil.getMap( dict, "subject", null ), "tc", "sc", "en", "pt" );
		this.body = GGString.createFromMap( MapUtil.getMap( dict, "body", null ), "tc", "sc", "en", "pt" );
		this.lastUpdate = MapUtil.getString( dict, "lastUpdate", null );
	}
}
