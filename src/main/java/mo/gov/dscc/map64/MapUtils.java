/*
 * Converts map data read through MapReader into ArcGIS geometry and tiling objects, and writes
 * graphics and points back as React Native WritableMaps. Each reader returns null for a null input
 * map. readTileInfo combines the others: it reads the spatial reference once and passes it to
 * readPoint, so the origin shares the tile info's reference.
 */
package mo.gov.dscc.map64;

import android.text.TextUtils;

import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.util.ArrayReader;
import mo.gov.dscc.util.MapReader;

public class MapUtils {
    /**
     * A spatial reference passed in takes precedence; only when it is null is the nested
     * "spatialReference" map read, and that too may give null.
     */
    public static Envelope readEnvelope(MapReader item, SpatialReference sp) {
        if (item == null) return null;
        double xmin = item.getDouble("xmin");
        double xmax = item.getDouble("xmax");
        double ymin = item.getDouble("ymin");
        double ymax = item.getDouble("ymax");
        if (sp == null) {
            sp = readSpatialReference(item.getMap("spatialReference"));
        }
        Envelope envelope = new Envelope(xmin, ymin, xmax, ymax, sp);
        return envelope;
    }

    public static LevelOfDetail readLevelOfDetail(MapReader item) {
        if (item == null) return null;
        int level = item.getInt("level");
        double resolution = item.getDouble("resolution");
        double scale = item.getDouble("scale");
        LevelOfDetail lod = new LevelOfDetail(level, resolution, scale);
        return lod;
    }

    public static Point readPoint(MapReader item, SpatialReference sp) {
        if (item == null) return null;
        double x = item.getDouble("x");
        double y = item.getDouble("y");
        Point point = new Point(x, y, sp);
        return point;
    }

    /**
     * Only a "wkt" string is read; if it is missing or empty the result is null.
     */
    public static SpatialReference readSpatialReference(MapReader item) {
        if (item == null) return null;
        String wkt = item.getString("wkt");
        if (TextUtils.isEmpty(wkt)) return null;
        SpatialReference sr = SpatialReference.create(wkt);
        return sr;
    }

    public static TileInfo readTileInfo(MapReader item) {
        if (item == null) return null;
        int dpi = item.getInt("dpi");
        // The "format" string must exactly match an ImageFormat constant name, or valueOf throws.
        TileInfo.ImageFormat format = TileInfo.ImageFormat.valueOf(item.getString("format"));
        ArrayReader items = item.getArray("lods");
        List<LevelOfDetail> lods = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Null entries in "lods" are skipped, not added as gaps.
            LevelOfDetail subItem = readLevelOfDetail(items.getMap(i));
            if (subItem != null)
                lods.add(subItem);
        }
        SpatialReference sp = readSpatialReference(item.getMap("spatialReference"));
        Point origin = readPoint(item.getMap("origin"), sp);
        int cols = item.getInt("cols");
        int rows = item.getInt("rows");
        // The TileInfo constructor takes rows before cols.
        TileInfo tileInfo = new TileInfo(dpi, format, lods, origin, sp, rows, cols);
        return tileInfo;
    }

    /**
     * The geometry goes through ArcGIS JSON text and is parsed back into a map; attributes are
     * converted directly with makeNativeMap.
     */
    public static WritableMap writeGraphic(Graphic item) {
        WritableMap map = Arguments.createMap();
        WritableMap attributes = Arguments.makeNativeMap(item.getAttributes());
        map.putMap("attributes", attributes);
        WritableMap geometry = MapReader.jsonStringToWritableMap(item.getGeometry().toJson());
        map.putMap("geometry", geometry);
        return map;
    }

    /**
     * Screen pixel coordinates are integers but are written as doubles.
     */
    public static WritableMap writePoint(android.graphics.Point item) {
        if (item == null) return null;
        WritableMap point = Arguments.createMap();
        point.putDouble("x", item.x);
        point.putDouble("y", item.y);
        return point;
    }

    /**
     * Only x and y are written; z and the spatial reference are left out.
     */
    public static WritableMap writePoint(com.esri.arcgisruntime.geometry.Point item) {
        if (item == null) return null;
        WritableMap point = Arguments.createMap();
        point.putDouble("x", item.getX());
        point.putDouble("y", item.getY());
        return point;
    }
}
