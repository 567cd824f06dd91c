/*
 * Converts between Esri geometry objects and the JSON, map and comma-separated text forms a map
 * service exchanges, and builds circular areas around a location. The circle helpers produce
 * vertices either with a local spherical offset or with GeometryEngine.geodesicMove, then trace
 * them into a MultiPath. Device coordinates are put on the map grid through toMapPoint, which both
 * the Location-based circle code and offset rely on. The readers return null rather than throwing
 * when the input is absent or unusable. The writers mirror the readers' key names ("xmin", "x",
 * "wkt", "rings") so output can be read back. getString and sort choose display text by a numeric
 * language code.
 */
package mo.gov.dscc.util;

import android.location.Location;
import android.text.TextUtils;

import com.esri.android.map.TiledServiceLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.tasks.SpatialRelationship;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mo.gov.dscc.Settings;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GGUtil {
	/**
	 * Asks GeometryEngine for a metric buffer. If that throws, the failure is logged and a
	 * 16-vertex polygon from circle is returned instead, so the caller always gets a Polygon.
	 */
	public static Polygon buffer(Point center, SpatialReference spatialReference
			, double radiusInMeters) {
		Polygon ret;
		try {
			LinearUnit meterUnit = (LinearUnit)Unit.create(LinearUnit.Code.METER);
			ret = GeometryEngine.buffer(center, spatialReference
					, radiusInMeters, meterUnit);
		} catch (Exception ex) {
			Log.w("DSCC", "Failed to create buffer", ex);
			ret = new Polygon();
			circle(ret, center, spatialReference, radiusInMeters, 16);
		}
		return ret;
	}
	
	/**
	 * Returns an empty Polygon when points is below 2, because circlePoints then yields null and
	 * circle adds no path.
	 */
	public static Polygon circle(Location center, double radiusInMeters, int points) {
		Polygon ret = new Polygon();
		circle(ret, center, radiusInMeters, points);
		return ret;
	}
	
	/**
	 * Starts one path at the first vertex and draws lines through the rest. closePathWithLine
	 * joins the last vertex back to the first, so n vertices give n edges. A null vertex list
	 * leaves the path unchanged.
	 */
	public static void circle(MultiPath path, Location center, double radiusInMeters, int points) {
		List<Point> pathPoints = circlePoints(center, radiusInMeters, points);
		if (pathPoints != null) {
			int n = pathPoints.size();
			if (n >= 1) {
				path.startPath(pathPoints.get(0));
				for (int i = 1; i < n; ++ i) {
					path.lineTo(pathPoints.get(i));
				}
				path.closePathWithLine();
			}
		}
	}
	
	/**
	 * Same tracing as the Location overload, but the vertices come from the geodesic circlePoints,
	 * so they stay in the given spatial reference.
	 */
	public static void circle(MultiPath path, Point center, SpatialReference spatialReference
			, double radiusInMeters, int points) {
		List<Point> pathPoints = circlePoints(center, spatialReference, radiusInMeters, points);
		if (pathPoints != null) {
			int n = pathPoints.size();
			if (n >= 1) {
				path.startPath(pathPoints.get(0));
				for (int i = 1; i < n; ++ i) {
					path.lineTo(pathPoints.get(i));
				}
				path.closePathWithLine();
			}
		}
	}
	
	/**
	 * Returns null for fewer than 2 points. Otherwise vertices are spaced evenly, starting due
	 * east and turning toward north. For example, points=4 and radius 100 give offsets of (east
	 * 100, north 0), (0, 100), (-100, 0) and (0, -100), up to rounding. Each vertex is returned
	 * already projected by offset.
	 */
	public static List<Point> circlePoints(Location center, double radiusInMeters, int points) {
		List<Point> ret;
		if (points < 2) {
			ret = null;
		} else {
			ret = new ArrayList<Point>(points);
			
			Point tmp = new Point(center.getLongitude(), center.getLatitude());
			GGUtil.toMapPoint(tmp);
			
			for (int i = 0; i < points; ++ i) {
				double rad = i / (double)points * Math.PI * 2.0;
				double xd = radiusInMeters * Math.cos(rad);
				double yd = radiusInMeters * Math.sin(rad);
				// offset takes the north distance first, so the sine term is passed before the
				// cosine term.
				Point pt = offset(center, yd, xd);
				ret.add(pt);
			}
		}
		return ret;
	}
	
	/**
	 * Returns null for fewer than 2 points. Otherwise each vertex is moved radiusInMeters from
	 * center by geodesicMove at evenly spaced angles: points=4 gives 0, 90, 180 and 270 degrees.
	 */
	public static List<Point> circlePoints(Point center, SpatialReference spatialReference
			, double radiusInMeters, int points) {
		List<Point> ret;
		if (points < 2) {
			ret = null;
		} else {
			ret = new ArrayList<Point>(points);
			
			LinearUnit meterUnit = (LinearUnit)Unit.create(LinearUnit.Code.METER);
			for (int i = 0; i < points; ++ i) {
				double degree = i / (double)points * 360.0;
				Point pt = GeometryEngine.geodesicMove(center, spatialReference
						, radiusInMeters, meterUnit, degree);
				ret.add(pt);
			}
		}
		return ret;
	}
	
	/**
	 * Create a mapping from key to GGFeature.
	 */
	public static Map<String, GGFeature> createFeaturesMap(List<GGFeature> features) {
		// A null list yields an empty map. Null features and features with a null or empty key are
		// skipped. If two features share a key, the later one in the list replaces the earlier
		// one.
		Map<String, GGFeature> ret = new HashMap<String, GGFeature>();
		if (features != null)
			for (GGFeature f : features) {
				if (f == null)
					continue;
				
				if (f.getKey() == null || f.getKey().isEmpty())
					continue;
				
				ret.put(f.getKey(), f);
			}
		return ret;
	}
	
	/**
	 * Returns null when geom is null, when "x" or "y" is missing or JSON null, or when getDouble
	 * throws because a value is not numeric.
	 */
	public static Point createPointFromJson(JSONObject geom) {
		Point point;
		if (geom == null)
			point = null;
		else if (geom.isNull("x") || geom.isNull("y"))
			point = null;
		else
			try {
				point = new Point();
				point.setX(geom.getDouble("x"));
				point.setY(geom.getDouble("y"));
			} catch (JSONException e) {
				e.printStackTrace();
				point = null;
			}
		return point;
	}
	
	/**
	 * Missing coordinates read as the default 0 passed here. When all four are 0 the result is
	 * null, so an all-zero extent cannot be returned.
	 */
	public static Envelope envelopeFromJson(JSONObject json) {
		Envelope envelope
				= null;
		
		if (json != null) {
			double xmin = JSONUtil.getJSONDouble(json, "xmin", 0);
			double ymin = JSONUtil.getJSONDouble(json, "ymin", 0);
			double xmax = JSONUtil.getJSONDouble(json, "xmax", 0);
			double ymax = JSONUtil.getJSONDouble(json, "ymax", 0);
			
			if (xmin != 0 || xmax != 0 || ymin != 0 || ymax != 0)
				envelope = new Envelope(xmin, ymin, xmax, ymax);
		}
		
		return envelope;
	}
	
	/**
	 * Same rule as envelopeFromJson, reading the four coordinates from a Map through MapUtil.
	 */
	public static Envelope envelopeFromMap(Map<String, Object> map) {
		Envelope envelope
				= null;
		
		if (map != null) {
			double xmin = MapUtil.getDouble(map, "xmin", 0, null);
			double ymin = MapUtil.getDouble(map, "ymin", 0, null);
			double xmax = MapUtil.getDouble(map, "xmax", 0, null);
			double ymax = MapUtil.getDouble(map, "ymax", 0, null);
			
			if (xmin != 0 || xmax != 0 || ymin != 0 || ymax != 0)
				envelope = new Envelope(xmin, ymin, xmax, ymax);
		}
		
		return envelope;
	}
	
	/**
	 * Expects exactly four comma-separated fields in the order xmin,ymin,xmax,ymax, the format
	 * stringFromEnvelope writes. For example, "1,2,3,4" becomes Envelope(1, 2, 3, 4), while three
	 * or five fields give null. Unlike the JSON and Map readers, an all-zero string still yields
	 * an envelope.
	 */
	public static Envelope envelopeFromString(String str) {
		Envelope envelope
				= null;
		
		if (str != null) {
			String[] c = str.split(",");
			if (c.length == 4) {
				double xmin = TypeUtil.toDouble(c[0], 0);
				double ymin = TypeUtil.toDouble(c[1], 0);
				double xmax = TypeUtil.toDouble(c[2], 0);
				double ymax = TypeUtil.toDouble(c[3], 0);
				envelope = new Envelope(xmin, ymin, xmax, ymax);
			}
		}
		
		return envelope;
	}
	
	/**
	 * Returns null only when envelopeFromMap does. The spatial reference comes from the nested
	 * "spatialReference" map and may be null when that map or its "wkt" entry is absent.
	 */
	public static MapGeometry envelopeMapGeometryFromMap(Map<String, Object> map) {
		MapGeometry geometry
				= null;
		
		Envelope env = envelopeFromMap(map);
		if (env != null) {
			SpatialReference sr = spatialReferenceFromMap(MapUtil.getMap(map, "spatialReference", null));
			geometry = new MapGeometry(env, sr);
		}
		
		return geometry;
	}
	
	/**
	 * Get the child with the specific language.
	 * If there is no specific language child, then get another language.
	 * If there is no another language child, then return null.
	 */
	public static String getString(int language, String titleTc, String titleSc, String titleEn, String titlePt){
		// Codes 1 to 4 select titleTc, titleSc, titleEn and titlePt; an empty or null text counts
		// as absent. For example, language 3 with an empty titleEn and a titlePt of "X" returns
		// "X" through the English-Portuguese fallback. A code outside 1 to 4 takes the first
		// non-empty text in the order Tc, Sc, En, Pt.
		boolean isTc		= language == 1 && !TextUtils.isEmpty(titleTc);
		boolean isSc		= language == 2 && !TextUtils.isEmpty(titleSc);
		boolean isEn		= language == 3 && !TextUtils.isEmpty(titleEn);
		boolean isPt		= language == 4 && !TextUtils.isEmpty(titlePt);

		String titleAll;
		if (isTc)				titleAll = titleTc;
		else if (isSc)			titleAll = titleSc;
		else if (isEn)			titleAll = titleEn;
		else if (isPt)			titleAll = titlePt;
		// Chinese falls back to the other Chinese script, English and Portuguese to each other
		else if (language == 1 && !TextUtils.isEmpty(titleSc))		titleAll = titleSc;
		else if (language == 2 && !TextUtils.isEmpty(titleTc))		titleAll = titleTc;
		else if (language == 3 && !TextUtils.isEmpty(titlePt))		titleAll = titlePt;
		else if (language == 4 && !TextUtils.isEmpty(titleEn))		titleAll = titleEn;
		// Otherwise get the string from any language
		else if (!TextUtils.isEmpty(titleTc))		titleAll = titleTc;
		else if (!TextUtils.isEmpty(titleSc))		titleAll = titleSc;
		else if (!TextUtils.isEmpty(titleEn))		titleAll = titleEn;
		else if (!TextUtils.isEmpty(titlePt))		titleAll = titlePt;
		else					titleAll = null;
		
		return titleAll;
	}
	
    /**
     * Treats the Earth as a sphere, so the result is an approximation for short distances. For
     * example, 100 m north adds 100 / 6378137 ≈ 1.568e-5 rad ≈ 0.000898 degrees of latitude. The
     * east offset is divided by cos(latitude), so it grows without bound toward the poles. The
     * result is a grid point from toMapPoint, not a longitude and latitude.
     */
    public static Point offset(Location center, double offsetNorthInMeters, double offsetEastInMeters) {
        double lat = center.getLatitude();
        double lon = center.getLongitude();
        //Earth’s radius, sphere
        double R = 6378137;
        double dn = offsetNorthInMeters; //offset in meters
        double de = offsetEastInMeters; //offset in meters
        //Coordinate offsets in radians
        double dLat = dn / R;
        double dLon = de / (R * Math.cos(Math.PI * lat / 180));
        //Offset position, decimal degrees
        double latO = lat + dLat * 180 / Math.PI;
        double lonO = lon + dLon * 180 / Math.PI;
        
        Point pt = toMapPoint(new Point(lonO, latO));
        
        return pt;
    }
	
	/**
	 * A missing coordinate reads as 0, and a point at exactly (0, 0) is returned as null.
	 */
	public static Point pointFromJson(JSONObject json) {
		Point point
				= null;
		
		if (json != null) {
			double x			= JSONUtil.getJSONDouble(json, "x", 0);
			double y			= JSONUtil.getJSONDouble(json, "y", 0);
			
			if (x != 0 || y != 0)
				point = new Point(x, y);
		}
		
		return point;
	}
	
	/**
	 * Same (0, 0) rule as pointFromJson, reading from a Map.
	 */
	public static Point pointFromMap(Map<String, Object> map) {
		Point point
				= null;
		
		if (map != null) {
			double x			= MapUtil.getDouble(map, "x", 0, null);
			double y			= MapUtil.getDouble(map, "y", 0, null);
			
			if (x != 0 || y != 0)
				point = new Point(x, y);
		}
		
		return point;
	}
	
	/**
	 * Splits at the first comma, so "12.5,3" becomes Point(12.5, 3). Double.MIN_VALUE marks a part
	 * that did not parse. Null is returned only when both parts fail; when only one fails, that
	 * coordinate keeps Double.MIN_VALUE.
	 */
	public static Point pointFromString(String coord) {
		Point point
				= null;
		
		if (coord != null) {
			int pos = coord.indexOf(',');
			if (pos >= 0) {
				String xStr = coord.substring(0, pos);
				String yStr = coord.substring(pos + 1);
				double x = TypeUtil.toDouble(xStr, Double.MIN_VALUE);
				double y = TypeUtil.toDouble(yStr, Double.MIN_VALUE);
				
				if (x != Double.MIN_VALUE || y != Double.MIN_VALUE)
					point = new Point(x, y);
			}
		}
		
		return point;
	}
	
	/**
	 * Sorts in place with a Traditional Chinese collator. A null feature, a null name and a null
	 * string each sort after non-null ones. A name whose bound language is 0 is compared in the
	 * current language, read once before sorting. Any other name uses its own value. Lists shorter
	 * than 2 are left untouched.
	 */
	public static void sort(List<GGFeature> list) {
        if (list != null && list.size() >= 2) {
        	Collator collator = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
        	final int lang = Settings.getLanguage();
	        Collections.sort(list
	        		, new Comparator<GGFeature>() {
	        	@Override
	        	public int compare(GGFeature f1, GGFeature f2) {
		        	int ret;
		        	if (f1 == f2)				ret = 0;
		        	else if (f1 == null)		ret = 1;
		        	else if (f2 == null)		ret = -1;
		        	else {
		        		GGString n1 = f1.getName(), n2 = f2.getName();
		        		if (n1 == n2)		ret = 0;
		        		else if (n1 == null)		ret = 1;
		        		else if (n2 == null)		ret = -1;
		        		else {
			        		String s1 = n1.getBoundLanguage( ) == 0 ? n1.getValue(lang) : n1.getValue();
			        		String s2 = n2.getBoundLanguage( ) == 0 ? n2.getValue(lang) : n2.getValue();
			        		if (s1 == s2)		ret = 0;
			        		else if (s1 == null)		ret = 1;
			        		else if (s2 == null)		ret = -1;
			        		else ret = collator.compare(s1, s2);
		        		}
		        	}
		        	return ret;
	        	}
	        });
        }
	}
	
	/**
	 * Reads only the "wkt" text, the form toJson(SpatialReference) writes. Without it the result
	 * is null.
	 */
	public static SpatialReference spatialReferenceFromJson(JSONObject json) {
		SpatialReference reference
				= null;
		
		if (json != null) {
			String wkt = JSONUtil.getJSONString(json, "wkt", null);
			if (wkt != null)
				reference = SpatialReference.create(wkt);
		}
		
		return reference;
	}
	
	/**
	 * Map counterpart of spatialReferenceFromJson, reading the same "wkt" key.
	 */
	public static SpatialReference spatialReferenceFromMap(Map<String, Object> map) {
		SpatialReference reference
				= null;
		
		if (map != null) {
			String wkt = MapUtil.getString(map, "wkt", null);
			if (wkt != null)
				reference = SpatialReference.create(wkt);
		}
		
		return reference;
	}
	
	/**
	 * Writes xmin,ymin,xmax,ymax, the order envelopeFromString parses.
	 */
	public static String stringFromEnvelope(Envelope ext) {
		String ret = ext == null
				? null
				: TypeUtil.toString(ext.getXMin()) + "," + TypeUtil.toString(ext.getYMin())
					+ "," + TypeUtil.toString(ext.getXMax()) + "," + TypeUtil.toString(ext.getYMax());
		
		return ret;
	}
	
	/**
	 * Convert a JSONObject to TileInfo object.
	 */
	public static TiledServiceLayer.TileInfo tileInfoFromJson(JSONObject json) {
		// Each "lods" entry supplies one level's resolution and scale, with 0 for a missing value.
		// Without "lods" the level count is 0 and both arrays are empty. The origin goes through
		// pointFromJson, so an origin at (0, 0) is passed on as null.
		TiledServiceLayer.TileInfo info
				= null;
		
		if (json == null)
			info = null;
		else {
			JSONObject[] lodObjs
					= JSONUtil.toObjectArray(JSONUtil.getJSONArray(json, "lods"));
			
			int levels			= lodObjs == null ? 0 : lodObjs.length;
			double[] scale		= new double[levels];
			double[] res		= new double[levels];
			if (lodObjs != null) {
				for (int i = 0; i < levels; ++ i) {
					JSONObject lodObj = lodObjs[i];
					res[i] = JSONUtil.getJSONDouble(lodObj, "resolution", 0);
					scale[i] = JSONUtil.getJSONDouble(lodObj, "scale", 0);
				}
			}
			Point origin	= pointFromJson(JSONUtil.getJSONObject(json, "origin"));
			int dpi			= JSONUtil.getJSONInt(json, "dpi", 0);
			int cols		= JSONUtil.getJSONInt(json, "cols", 0);
			int rows		= JSONUtil.getJSONInt(json, "rows", 0);
			
			info = new TiledServiceLayer.TileInfo(origin
					, scale, res, levels
					, dpi, cols, rows);
		}
		
		return info;
	}
	
	public static JSONObject toJson(Envelope env, SpatialReference sr) {
		JSONObject object;
		
		if (env == null)
			object = null;
		else {
			// Coordinates are stored as decimal strings, for example "1.5", not as JSON numbers.
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("xmax", env.getXMax() + "");
			m.put("xmin", env.getXMin() + "");
			m.put("ymax", env.getYMax() + "");
			m.put("ymin", env.getYMin() + "");
			if (sr != null)
				m.put("spatialReference",
						toJson(sr));
			
			object = new JSONObject(m);
		}
		
		return object;
	}
	
	/**
	 * Only Envelope and Polygon are supported. Any other type, including null, throws a
	 * RuntimeException because instanceof is false for null.
	 */
	public static JSONObject toJson(Geometry geom, SpatialReference sr) {
		JSONObject object;
		
		if (geom instanceof Envelope)
			object = toJson(((Envelope)geom), sr);
		else if (geom instanceof Polygon)
			object = toJson(((Polygon)geom), sr);
		else
			throw new RuntimeException("Geometry type not supported");
		
		return object;
	}
	
	/**
	 * Produces a [x, y] pair. Each put is guarded separately, so a coordinate that put rejects is
	 * dropped and the array may hold fewer than two entries.
	 */
	public static JSONArray toJson(Point pt) {
		JSONArray ret
				= null;
		
		if (pt != null) {
			ret = new JSONArray();
			
			try {
				ret.put(pt.getX());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				ret.put(pt.getY());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Like the envelope writer, stores x and y as strings. Here "spatialReference" is put even
	 * when sr is null.
	 */
	public static JSONObject toJson(Point pt, SpatialReference sr) {
		JSONObject object;
		
		if (pt == null)
			object = null;
		else {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("x", pt.getX() + "");
			m.put("y", pt.getY() + "");
			m.put("spatialReference", toJson(sr));
			
			object = new JSONObject(m);
		}
		
		return object;
	}
	
	/**
	 * Writes each path as one ring of [x, y] pairs, walking that path's range within the polygon's
	 * shared point list. Because the first vertex is repeated at the end, a four-vertex path
	 * becomes five pairs.
	 */
	public static JSONObject toJson(Polygon p, SpatialReference sr) {
		JSONObject object;
		
		if (p == null)
			object = null;
		else {
			HashMap<String, Object> m = new HashMap<String, Object>();
			if (sr != null)
				m.put("spatialReference", toJson(sr));
			
			ArrayList<JSONArray> rings = new ArrayList<JSONArray>();
			for (int i = 0, n = p.getPathCount( ); i < n; ++ i) {
				ArrayList<JSONArray> ring = new ArrayList<JSONArray>();
				
				for (int start = p.getPathStart(i), j = start, k = p.getPathSize(i); j < start + k; ++ j) {
					Point pt = p.getPoint(j);
					ring.add(toJson(pt));
				}
				
				// Close the ring with its first point
				Point pt = p.getPoint(p.getPathStart(i));
				ring.add(toJson(pt));
				
				rings.add(new JSONArray(ring));
			}
			
			m.put("rings", new JSONArray(rings));
			
			object = new JSONObject(m);
		}
		
		return object;
	}
	
	/**
	 * Stores only the text from getText() under "wkt", so spatialReferenceFromJson can rebuild it.
	 */
	public static JSONObject toJson(SpatialReference sr) {
		JSONObject object;
		
		if (sr == null)
			object = null;
		else {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("wkt", sr.getText());
			
			object = new JSONObject(m);
		}
		
		return object;
	}
	
	/**
	 * Geometry types other than the five listed, and a null geometry, give null.
	 */
	public static String toJsonCode(Geometry geom) {
		String s = null;
		if (geom != null) {
			if (geom.getType() == Geometry.Type.ENVELOPE)
				s = "esriGeometryEnvelope";
			else if (geom.getType() == Geometry.Type.POINT)
				s = "esriGeometryPoint";
			else if (geom.getType() == Geometry.Type.POLYLINE)
				s = "esriGeometryPolyline";
			else if (geom.getType() == Geometry.Type.POLYGON)
				s = "esriGeometryPolygon";
			else if (geom.getType() == Geometry.Type.MULTIPOINT)
				s = "esriGeometryMultipoint";
		}
		return s;
	}
	
	/**
	 * Relationships not listed fall back to the enum's own toString text.
	 */
	public static String toJsonCode(SpatialRelationship rel) {
		String s
				= null;
		
		if (rel == null)
			s = null;
		else
			switch (rel) {
			case CONTAINS:
				s = "esriSpatialRelContains";
				break;
				
			case CROSSES:
				s = "esriSpatialRelCrosses";
				break;
				
			case ENVELOPE_INTERSECTS:
				s = "esriSpatialRelEnvelopeIntersects";
				break;
				
			case INDEX_INTERSECTS:
				s = "esriSpatialRelIndexIntersects";
				break;
				
			case INTERSECTS:
				s = "esriSpatialRelIntersects";
				break;
				
			case OVERLAPS:
				s = "esriSpatialRelOverlaps";
				break;
				
			case TOUCHES:
				s = "esriSpatialRelTouches";
				break;
				
			case WITHIN:
				s = "esriSpatialRelWithin";
				break;
				
			default:
				s = rel.toString();
				break;
			}
		
		return s;
	}
	
	/**
	 * Location longitude becomes x and latitude becomes y, the order toMapPoint(Point) expects.
	 */
	public static Point toMapPoint(Location location) {
		Point point
				= location == null
				? null
				: toMapPoint(new Point(location.getLongitude(), location.getLatitude()));
		return point;
	}
	
	/**
	 * Expects x as longitude and y as latitude in degrees and returns grid coordinates. A null
	 * input returns null.
	 */
	public static Point toMapPoint(Point coord) {
		Point point;
		
		if (coord == null)
			point = null;
		else {
			// Transverse Mercator projection of the shifted geographic coordinate onto the local grid
			double latitude = (coord.getY() + 0.0011944444444444446) * Math.PI / 180;
			double longitude = (coord.getX() - 0.002972222222222222) * Math.PI / 180;
			double a = 6378388.0;
			
			double e_sq = 0.006722670022333321;
			// The second eccentricity squared is derived from e_sq, so changing e_sq updates every
			// term that uses either value.
			double ee_sq = e_sq / (1 - e_sq);
			double e_sq_2 = e_sq * e_sq;
			double ee_sq_2 = ee_sq * ee_sq;

			double sin_latitude = Math.sin(latitude);
			double cos_latitude = Math.cos(latitude);
			double tan_latitude = Math.tan(latitude);
			// N is the ellipsoid's radius of curvature at the latitude. AA is the longitude
			// distance from a fixed central meridian, scaled by cos(latitude), and feeds the power
			// series below.
			double N = a / Math.sqrt(1 - e_sq * sin_latitude * sin_latitude);
			double T = tan_latitude * tan_latitude;
			double C = ee_sq_2 * cos_latitude * cos_latitude;
			double AA = (longitude - 1.9815852128954927) * cos_latitude;
			// G is the meridian arc length at the input latitude, computed from a series in e_sq
			// and sines of 2, 4 and 6 times the latitude.
			double G = a * ((1 - e_sq / 4 - 3.0 * e_sq_2 / 64 - 5.0 * Math.pow(e_sq, 3) / 256) * latitude
					- (3.0 * e_sq / 8 + 3.0 * e_sq_2 / 32 + 45.0 * Math.pow(e_sq, 3) / 1024) * Math.sin(2 * latitude)
					+ (15.0 * e_sq_2 / 256 + 45.0 * Math.pow(e_sq, 3) / 1024) * Math.sin(4 * latitude)
					- 35.0 * Math.pow(e_sq, 3) / 3072 * Math.sin(6 * latitude));
			// G0 evaluates the same series at one fixed latitude. Its sine arguments are exactly
			// 2, 4 and 6 times the first constant, so y is measured from that latitude.
			double G0 = a * ((1 - e_sq / 4 - 3.0 * e_sq_2 / 64 - 5.0 * Math.pow(e_sq, 3) / 256) * 0.3876794662886203
					- (3.0 * e_sq / 8 + 3.0 * e_sq_2 / 32 + 45.0 * Math.pow(e_sq, 3) / 1024) * Math.sin(0.7753589325772406)
					+ (15.0 * e_sq_2 / 256 + 45.0 * Math.pow(e_sq, 3) / 1024) * Math.sin(1.5507178651544813)
					- 35.0 * Math.pow(e_sq, 3) / 3072 * Math.sin(2.326076797731722));

			// Both axes add 20000.0 after the series terms, so the grid origin maps to (20000,
			// 20000) rather than (0, 0).
			double y = G - G0 + N * tan_latitude
					* (AA * AA / 2
							+ (5 - T + 9 * C + 4 * C * C) * Math.pow(AA, 4.0) / 24
							+ (61 - 58 * T + T * T + 600 * C - 330 * ee_sq_2) * Math.pow(AA, 6.0) / 720)
					+ 20000.0;
			double x = 1.0
					* N
					* (AA + (1 - T + C) * Math.pow(AA, 3.0) / 6 + (5 - 18 * T + T * T + 72 * C - 58 * ee_sq_2)
							* Math.pow(AA, 5.0) / 120) + 20000.0;

			point = new Point(x, y);
		}
		
		return point;
	}

	/**
	 * Groups a level number with its resolution and scale, the same per-level pair that
	 * tileInfoFromJson reads from each "lods" entry.
	 */
	static class LOD {
		int level;
		double resolution;
		double scale;
		
	}
}
