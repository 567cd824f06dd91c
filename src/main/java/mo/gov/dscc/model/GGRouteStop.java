/*
 * Turns a MapReader record of a route stop into a map pin with a label, a point in the given
 * spatial reference, a key and a stop number. The number decides how the pin is drawn: a positive
 * number gives a circle marker showing that number, and any other value gives the plain pin
 * symbol.
 */
package mo.gov.dscc.model;

import android.graphics.Color;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;

import mo.gov.dscc.screens.map.SymbolUtil;
import mo.gov.dscc.util.MapReader;

public class GGRouteStop extends GGPin {
    protected GGString label;
    protected Point point;
    protected String key;
    protected int number;

    public GGRouteStop(MapReader info, SpatialReference sp) {
        label = info.getGGString("label");
        double x = info.getDouble("x");
        double y = info.getDouble("y");
        point = new Point(x, y, sp);
        key = info.getString("key");
        // Unlike GGRouteMarker, the reader is not kept, so only these four values decide the
        // callout and the symbol.
        number = info.getInt("number");
    }

    @Override
    public GGString getCalloutTitle() {
        return label;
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
        // For example, number 3 gives a circle marker carrying the text "3". Zero or a negative
        // number falls back to makePinSymbol, so a record without a positive "number" still gets a
        // visible pin.
        if (number > 0) {
            return SymbolUtil.makeSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.WHITE, Color.BLACK, 36, 2.0f, 14.0f, String.valueOf(number), 0.0);
        } else {
            return SymbolUtil.makePinSymbol();
        }
    }
}
