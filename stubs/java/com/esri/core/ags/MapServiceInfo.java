// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.ags.MapServiceInfo (written from the app's calls).
package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of an ArcGIS REST map service (the JSON of "&lt;service url&gt;?f=json"):
 * spatial reference, tiling scheme, extents, layers and capabilities. Missing parts give null
 * (objects) or 0 / empty arrays (numbers); the layer list is never null.
 */
public class MapServiceInfo {

    /**
     * One entry of the service's "layers" array.
     */
    public static class LayerInfo {

        private final int id;
        private final String name;
        private final int parentLayerId;
        private final boolean defaultVisibility;
        private final int[] subLayerIds;
        private final double minScale;
        private final double maxScale;

        LayerInfo(int id, String name, int parentLayerId, boolean defaultVisibility,
                int[] subLayerIds, double minScale, double maxScale) {
            this.id = id;
            this.name = name;
            this.parentLayerId = parentLayerId;
            this.defaultVisibility = defaultVisibility;
            this.subLayerIds = subLayerIds;
            this.minScale = minScale;
            this.maxScale = maxScale;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** -1 for a top-level layer. */
        public int getParentLayerId() {
            return parentLayerId;
        }

        public boolean isDefaultVisibility() {
            return defaultVisibility;
        }

        /** Ids of the sublayers; null for a leaf layer. */
        public int[] getSubLayerIds() {
            return subLayerIds;
        }

        /** Largest scale denominator the layer is shown at; 0 for no limit. */
        public double getMinScale() {
            return minScale;
        }

        /** Smallest scale denominator the layer is shown at; 0 for no limit. */
        public double getMaxScale() {
            return maxScale;
        }
    }

    private String url;
    private SpatialReference spatialReference;
    private Point origin;
    private double[] resolutions = new double[0];
    private double[] scales = new double[0];
    private int dpi;
    private int tileWidth;
    private int tileHeight;
    private Envelope initialExtent;
    private Envelope fullExtent;
    private List<LayerInfo> layers = Collections.emptyList();
    private MapServiceCapabilities capabilities;

    private MapServiceInfo() {
    }

    /**
     * Reads one JSON object from the parser, which may be positioned before the object (not yet
     * advanced) or on its START_OBJECT. Stops after the object's END_OBJECT; the parser is not
     * closed. url is kept as given (may be null).
     */
    public static MapServiceInfo fromJson(JsonParser parser, String url) throws Exception {
        if (parser.getCurrentToken() == null)
            parser.nextToken();
        if (parser.getCurrentToken() != JsonToken.START_OBJECT)
            throw new JsonParseException("Map service info must be a JSON object",
                    parser.getCurrentLocation());
        Map<?, ?> json = (Map<?, ?>) readValue(parser);

        MapServiceInfo info = new MapServiceInfo();
        info.url = url;
        info.spatialReference = spatialReference(map(json.get("spatialReference")));
        info.initialExtent = envelope(map(json.get("initialExtent")));
        info.fullExtent = envelope(map(json.get("fullExtent")));

        Map<?, ?> tileInfo = map(json.get("tileInfo"));
        if (tileInfo != null) {
            Map<?, ?> origin = map(tileInfo.get("origin"));
            if (origin != null)
                info.origin = new Point(number(origin.get("x")), number(origin.get("y")));
            info.dpi = (int) number(tileInfo.get("dpi"));
            info.tileWidth = (int) number(tileInfo.get("cols"));
            info.tileHeight = (int) number(tileInfo.get("rows"));
            List<?> lods = list(tileInfo.get("lods"));
            if (lods != null) {
                info.resolutions = new double[lods.size()];
                info.scales = new double[lods.size()];
                for (int i = 0; i < lods.size(); ++i) {
                    Map<?, ?> lod = map(lods.get(i));
                    if (lod != null) {
                        info.resolutions[i] = number(lod.get("resolution"));
                        info.scales[i] = number(lod.get("scale"));
                    }
                }
            }
        }

        List<?> layers = list(json.get("layers"));
        if (layers != null) {
            info.layers = new ArrayList<LayerInfo>();
            for (Object o : layers) {
                Map<?, ?> layer = map(o);
                if (layer == null)
                    continue;
                List<?> subs = list(layer.get("subLayerIds"));
                int[] subLayerIds = null;
                if (subs != null) {
                    subLayerIds = new int[subs.size()];
                    for (int i = 0; i < subLayerIds.length; ++i)
                        subLayerIds[i] = (int) number(subs.get(i));
                }
                Object parent = layer.get("parentLayerId");
                info.layers.add(new LayerInfo((int) number(layer.get("id")),
                        layer.get("name") == null ? null : layer.get("name").toString(),
                        parent instanceof Number ? ((Number) parent).intValue() : -1,
                        !Boolean.FALSE.equals(layer.get("defaultVisibility")),
                        subLayerIds, number(layer.get("minScale")), number(layer.get("maxScale"))));
            }
        }

        Object caps = json.get("capabilities");
        if (caps != null)
            info.capabilities = new MapServiceCapabilities(caps.toString());
        return info;
    }

    /** The url given to fromJson. */
    public String getUrl() {
        return url;
    }

    /** From "spatialReference": its "wkt" if present, else "wkid" (or "latestWkid"). */
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /** tileInfo.origin (top-left of the tile grid). */
    public Point getOrigin() {
        return origin;
    }

    /** tileInfo.lods[].resolution, in lods order (map units per pixel). */
    public double[] getResolutions() {
        return resolutions;
    }

    /** tileInfo.lods[].scale, in lods order (scale denominators). */
    public double[] getScales() {
        return scales;
    }

    /** tileInfo.dpi. */
    public int getDpi() {
        return dpi;
    }

    /** tileInfo.cols (tile width in px). */
    public int getTileWidth() {
        return tileWidth;
    }

    /** tileInfo.rows (tile height in px). */
    public int getTileHeight() {
        return tileHeight;
    }

    public Envelope getInitialExtent() {
        return initialExtent;
    }

    public Envelope getFullExtent() {
        return fullExtent;
    }

    /** The "layers" array in service order. */
    public List<LayerInfo> getLayers() {
        return layers;
    }

    /** From the "capabilities" string; null when absent. */
    public MapServiceCapabilities getCapabilities() {
        return capabilities;
    }

    private static SpatialReference spatialReference(Map<?, ?> sr) {
        if (sr == null)
            return null;
        if (sr.get("wkt") != null)
            return SpatialReference.create(sr.get("wkt").toString());
        Object wkid = sr.get("wkid") != null ? sr.get("wkid") : sr.get("latestWkid");
        return wkid instanceof Number ? SpatialReference.create(((Number) wkid).intValue()) : null;
    }

    private static Envelope envelope(Map<?, ?> e) {
        if (e == null || !(e.get("xmin") instanceof Number))
            return null;
        return new Envelope(number(e.get("xmin")), number(e.get("ymin")),
                number(e.get("xmax")), number(e.get("ymax")));
    }

    private static Map<?, ?> map(Object o) {
        return o instanceof Map ? (Map<?, ?>) o : null;
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : null;
    }

    private static double number(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /**
     * Reads the value at the current token into Map (insertion ordered), List, String, Number,
     * Boolean or null, leaving the parser on the value's last token.
     */
    private static Object readValue(JsonParser p) throws IOException {
        JsonToken t = p.getCurrentToken();
        if (t == null)
            throw new JsonParseException("Unexpected end of input", p.getCurrentLocation());
        switch (t) {
        case START_OBJECT: {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                p.nextToken();
                m.put(name, readValue(p));
            }
            if (p.getCurrentToken() != JsonToken.END_OBJECT)
                throw new JsonParseException("Unterminated object", p.getCurrentLocation());
            return m;
        }
        case START_ARRAY: {
            List<Object> l = new ArrayList<Object>();
            while (p.nextToken() != JsonToken.END_ARRAY) {
                if (p.getCurrentToken() == null)
                    throw new JsonParseException("Unterminated array", p.getCurrentLocation());
                l.add(readValue(p));
            }
            return l;
        }
        case VALUE_STRING:
            return p.getText();
        case VALUE_NUMBER_INT:
        case VALUE_NUMBER_FLOAT:
            return p.getNumberValue();
        case VALUE_TRUE:
            return Boolean.TRUE;
        case VALUE_FALSE:
            return Boolean.FALSE;
        case VALUE_NULL:
            return null;
        default:
            throw new JsonParseException("Unexpected token " + t, p.getCurrentLocation());
        }
    }
}
