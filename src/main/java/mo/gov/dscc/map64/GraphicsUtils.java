/*
 * Static helpers that turn map-style configuration, read through MapReader, into ArcGIS symbols
 * and graphics. makeGraphic asks makeSymbol for a symbol first and only then builds the geometry,
 * returning null if either step fails. makeSymbol branches on the "type" key into a styled line, a
 * picture marker, or a composite marker with an optional image and label. Picture markers load
 * their bitmap from a file path through one static DrawableCache, so each path is decoded once and
 * reused by later calls.
 */
package mo.gov.dscc.map64;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.symbology.CompositeSymbol;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.TextSymbol;

import java.util.ArrayList;
import java.util.Map;

import mo.gov.dscc.commons.DrawableCache;
import mo.gov.dscc.util.ArrayReader;
import mo.gov.dscc.util.ColorUtil;
import mo.gov.dscc.util.MapReader;

public class GraphicsUtils {
    public static int PIN_SIZE = 36;
    /**
     * Shared by every call and keyed by file path; only decoded bitmaps are stored, so a path that
     * failed to decode is tried again on each call.
     */
    static DrawableCache drawableCache = new DrawableCache();

    /**
     * Returns the cached drawable for the path, or decodes the file and caches the result; gives
     * null when decoding fails or throws, printing the stack trace.
     */
    static BitmapDrawable getBitmapDrawable(Context context, String assetPath) {
        BitmapDrawable drawable = drawableCache.getBitmapDrawable(assetPath);
        if (drawable != null) return drawable;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(assetPath);
            // decodeFile returns null rather than throwing for an unreadable or non-image file,
            // and this check keeps that null out of the cache.
            if (bitmap == null) return null;
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            drawableCache.put(assetPath, drawable);
            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matching is exact and case-sensitive, so null, unknown names and other casings fall back to
     * SOLID; for example "Dash" gives SOLID.
     */
    static SimpleLineSymbol.Style getLineStyle(String lineStyle) {
        SimpleLineSymbol.Style style = SimpleLineSymbol.Style.SOLID;
        if ("dash".equals(lineStyle)) style = SimpleLineSymbol.Style.DASH;
        else if ("dot".equals(lineStyle)) style = SimpleLineSymbol.Style.DOT;
        else if ("dash-dot".equals(lineStyle)) style = SimpleLineSymbol.Style.DASH_DOT;
        else if ("dash-dot-dot".equals(lineStyle)) style = SimpleLineSymbol.Style.DASH_DOT_DOT;
        else if ("null".equals(lineStyle)) style = SimpleLineSymbol.Style.NULL;
        else if ("solid".equals(lineStyle)) style = SimpleLineSymbol.Style.SOLID;
        return style;
    }

    /**
     * Exact, case-sensitive match; null or any unlisted name gives CIRCLE.
     */
    static SimpleMarkerSymbol.Style getMarkerStyle(String markerStyle) {
        SimpleMarkerSymbol.Style style = SimpleMarkerSymbol.Style.CIRCLE;
        if ("circle".equals(markerStyle)) style = SimpleMarkerSymbol.Style.CIRCLE;
        else if ("square".equals(markerStyle)) style = SimpleMarkerSymbol.Style.SQUARE;
        else if ("cross".equals(markerStyle)) style = SimpleMarkerSymbol.Style.CROSS;
        else if ("diamond".equals(markerStyle)) style = SimpleMarkerSymbol.Style.DIAMOND;
        else if ("triangle".equals(markerStyle)) style = SimpleMarkerSymbol.Style.TRIANGLE;
        else if ("x".equals(markerStyle)) style = SimpleMarkerSymbol.Style.X;
        return style;
    }

    /**
     * Returns null when no symbol can be made or a line has no points, so callers must check the
     * result before using it.
     */
    static Graphic makeGraphic(Context context, SpatialReference sr, MapReader reader, String assetPath, Map<String, Object> attributes) {
        Symbol symbol = makeSymbol(context, reader, assetPath);
        if (symbol == null) return null;
        Geometry geometry;
        // Line vertices come from the "line" array, or from "points" when "line" is missing or
        // empty.
        if ("line".equals(reader.getString("type"))) {
            ArrayReader lineReader = reader.getArray("line");
            if (lineReader == null || lineReader.count() <= 0)
                lineReader = reader.getArray("points");
            if (lineReader == null || lineReader.count() <= 0)
                return null;
            ArrayList<Point> lines = new ArrayList<>();
            // Each entry is an [x, y] pair and later elements are ignored; for example
            // [[1,2],[3,4]] gives a two-vertex polyline.
            for (int i = 0; i  < lineReader.size(); i++) {
                ArrayReader lineSet = lineReader.getArray(i);
                double lx = lineSet.getDouble(0);
                double ly = lineSet.getDouble(1);
                Point item = new Point(lx, ly);
                lines.add(item);
            }
            PointCollection pc = new PointCollection(lines);
            Polyline polyline = new Polyline(pc, sr);
            geometry = polyline;
        } else {
            double x = reader.getDouble("x");
            double y = reader.getDouble("y");
            Point point = new Point(x, y, sr);
            geometry = point;
        }
        Graphic graphic = new Graphic(geometry, attributes, symbol);
        return graphic;
    }

    /**
     * Size defaults to 36 by 36 with no rotation or offset; returns null when the path is empty or
     * the bitmap cannot be loaded.
     */
    static Symbol makeImageSymbol(Context context, MapReader reader, String assetPath) {
        float width = reader.getFloat("width", 36);
        float height = reader.getFloat("height", 36);
        float angle = reader.getFloat("angle", 0);
        float offsetX = reader.getFloat("offsetX", 0);
        float offsetY = reader.getFloat("offsetY", 0);
        Symbol symbol;
        if (TextUtils.isEmpty(assetPath)) return null;
        BitmapDrawable drawable = getBitmapDrawable(context, assetPath);
        if (drawable == null) return null;
        PictureMarkerSymbol ps = new PictureMarkerSymbol(drawable);
        ps.setWidth(width);
        ps.setHeight(height);
        ps.setOffsetX(offsetX);
        ps.setOffsetY(offsetY);
        ps.setAngle(angle);
        // The leader offset is half the height, e.g. 18 for the default height of 36.
        ps.setLeaderOffsetY(height / 2);
        symbol = ps;
        return symbol;
    }

    static Symbol makeSymbol(Context context, MapReader reader, String assetPath) {
        String type = reader.getString("type");
        String key = reader.getString("key");
        if (key == null || key.length() <= 0)
            reader.getString("id");
        if ("line".equals(type)) {
            ArrayReader lineReader = reader.getArray("line");
            if (lineReader == null || lineReader.count() <= 0)
                lineReader = reader.getArray("points");
            if (lineReader == null || lineReader.count() <= 0)
                return null;
            // A missing color gives white and a missing width gives 8.
            int color = ColorUtil.parse(reader.getString("color"), Color.WHITE);
            float width = reader.getFloat("width", 8);
            int outlineColor = ColorUtil.parse(reader.getString("outlineColor"));
            float outlineWidth = reader.getFloat("outlineWidth", 0);
            SimpleLineSymbol.Style lineStyle = getLineStyle(reader.getString("style"));
            SimpleLineSymbol lineSymbol = new SimpleLineSymbol(lineStyle, color, width);
            // An outline is drawn only when its width is positive and its parsed color is non-zero
            // (0 is fully transparent in Android color ints).
            if (outlineWidth <= 0 || outlineColor == 0)
                return lineSymbol;
            ArrayList<Symbol> outlineSymbols = new ArrayList<Symbol>();
            // The outline extends past the main line on both sides, e.g. 8 + 2 + 2 = 12, and is
            // listed first so the main line draws over it.
            SimpleLineSymbol outlineSymbol = new SimpleLineSymbol(lineStyle, outlineColor
                    , width + outlineWidth + outlineWidth);
            outlineSymbols.add(outlineSymbol);
            outlineSymbols.add(lineSymbol);
            CompositeSymbol compositeSymbol = new CompositeSymbol(outlineSymbols);
            return compositeSymbol;
        }
        if ("image".equals(type))
            return makeImageSymbol(context, reader, assetPath);
        double x = reader.getDouble("x");
        double y = reader.getDouble("y");
        // Both coordinates exactly zero count as missing, so no marker can be built at the origin.
        if (x == 0 && y == 0) return null;
        SimpleMarkerSymbol.Style style = getMarkerStyle(reader.getString("style"));
        int backgroundColor = reader.getColor("backgroundColor", Color.WHITE);
        int color = reader.getColor("color", Color.BLACK);
        // The marker is sized to the larger of width and height, e.g. width 20 and height 40 give
        // 40.
        int width = (int)Math.max(reader.getInt("width", 36), reader.getInt("height", 36));
        double fontSize = reader.getDouble("fontSize", 14);
        String label = reader.getString("label", "");
        // Defaults to 2, so markers get an outline unless the value is set to 0 or below.
        float outlineWidth = reader.getFloat("outlineWidth", 2);
        double angle = reader.getDouble("angle");
        float offsetX = reader.getFloat("offsetX", 0);
        float offsetY = reader.getFloat("offsetY", 0);
        float labelOffsetX = reader.getFloat("labelOffsetX", 0);
        float labelOffsetY = reader.getFloat("labelOffsetY", 0);
        ArrayList<Symbol> symbols = new ArrayList<Symbol>();
        // A nested "image" map supplies its own "asset" path, size and offsets, replacing the
        // assetPath argument; if it fails to load, the marker and label are still built.
        MapReader imageReader = reader.getMap("image");
        if (imageReader != null) {
            assetPath = imageReader.getString("asset");
            Symbol imageSymbol = makeImageSymbol(context, imageReader, assetPath);
            if (imageSymbol != null) {
                symbols.add(imageSymbol);
            }
        }

        // Symbols are layered in the order image, marker, label; the marker outline and the label
        // share the "color" value.
        SimpleMarkerSymbol ms = new SimpleMarkerSymbol(style, backgroundColor, width);
        ms.setOffsetX(offsetX);
        ms.setOffsetY(offsetY);
        if (outlineWidth > 0) {
            SimpleLineSymbol outline = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, color, outlineWidth);
            ms.setOutline(outline);
        }
        ms.setAngle((float)angle);
        symbols.add(ms);

        if (label != null && label.length() > 0) {
            // The font size is truncated to an int, e.g. 14.7 becomes 14, and the label rotates by
            // the same angle as the marker.
            TextSymbol ts = new TextSymbol((int)fontSize, label, color
                    , TextSymbol.HorizontalAlignment.CENTER, TextSymbol.VerticalAlignment.MIDDLE);
            ts.setOffsetX(labelOffsetX);
            ts.setOffsetY(labelOffsetY);
            ts.setAngle((float) angle);
            symbols.add(ts);
        }

        // Returned as a composite even when the list holds only the marker.
        CompositeSymbol compositeSymbol = new CompositeSymbol(symbols);
        return compositeSymbol;
    }
}
