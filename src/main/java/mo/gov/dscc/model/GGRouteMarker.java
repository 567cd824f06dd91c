/*
 * Builds a map pin from a MapReader record holding a title, x and y coordinates, a key and a photo
 * URL, and places the point in the given spatial reference. The reader is kept, so the symbol is
 * built from the full record each time it is asked for rather than stored.
 */
package mo.gov.dscc.model;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.symbology.Symbol;

import mo.gov.dscc.screens.map.SymbolUtil;
import mo.gov.dscc.util.MapReader;

public class GGRouteMarker extends GGPin {
    protected MapReader info;
    protected GGString title;
    protected Point point;
    protected String key;

    public GGRouteMarker(MapReader info, SpatialReference sp) {
        this.info = info;
        title = info.getGGString("title");
        double x = info.getDouble("x");
        double y = info.getDouble("y");
        // x and y are used as raw doubles, so they must already be in the units of sp.
        point = new Point(x, y, sp);
        key = info.getString("key");
        // photo is not declared in this class and is filled here from the record's "photo" entry.
        photo = info.getURL("photo");
    }

    @Override
    public GGString getCalloutTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Point getPoint() {
        return point;
    }

    @Override
    public Symbol getSymbol() {
        // Nothing is cached, so each call passes the whole stored record to SymbolUtil again.
        return SymbolUtil.makeSymbol(info);
    }
}
