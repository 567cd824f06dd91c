/*
 * Builds ArcGIS marker symbols for map features. A marker shape can carry a centred text label and
 * is built either from explicit values or from a MapReader of style properties; the standard pin
 * picture symbol is built separately. The reader overload fills in defaults and delegates to the
 * explicit one.
 */
package mo.gov.dscc.screens.map;

import android.graphics.Color;

import com.esri.arcgisruntime.symbology.CompositeSymbol;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.TextSymbol;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.R;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.util.ColorUtil;
import mo.gov.dscc.util.MapReader;

public class SymbolUtil {

    public static PictureMarkerSymbol makePinSymbol() {
        return PinSymbol.getSymbol(R.drawable.ic_pin, 36);
    }

    /**
     * Returns a CompositeSymbol holding the marker and, for a non-empty label, a text symbol drawn
     * on top in the outline colour; both share the same rotation. The outline is set only when
     * outlineWidth is above 0, and fontSize is truncated to an int, so 13.7 becomes 13.
     */
    public static Symbol makeSymbol(
            SimpleMarkerSymbol.Style style,
            int fillColor,
            int outlineColor,
            int size,
            float outlineWidth,
            float fontSize,
            String label,
            double angle) {
        List<Symbol> symbols = new ArrayList<>();
        SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(style, fillColor, size);
        if (outlineWidth > 0) {
            symbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, outlineColor, outlineWidth));
        }
        symbol.setAngle((float) angle);
        symbols.add(symbol);
        if (label != null && label.length() > 0) {
            TextSymbol tsymbol = new TextSymbol((int) fontSize, label, outlineColor,
                    TextSymbol.HorizontalAlignment.CENTER,
                    TextSymbol.VerticalAlignment.MIDDLE);
            tsymbol.setAngle((float) angle);
            symbols.add(tsymbol);
        }
        return new CompositeSymbol(symbols);
    }

    /**
     * Unknown or missing style names fall back to a circle. Colours default to a white fill and a
     * black outline, font size to 14 and outline width to 2. The marker size is the larger of
     * width and height, so width 20 with no height gives 36, and width 50 with height 40 gives 50.
     */
    public static Symbol makeSymbol(MapReader reader) {
        SimpleMarkerSymbol.Style style = SimpleMarkerSymbol.Style.CIRCLE;
        String styleString = reader.getString("style");
        if ("circle".equals(styleString)) {
            style = SimpleMarkerSymbol.Style.CIRCLE;
        } else if ("square".equals(styleString)) {
            style = SimpleMarkerSymbol.Style.SQUARE;
        } else if ("cross".equals(styleString)) {
            style = SimpleMarkerSymbol.Style.CROSS;
        } else if ("diamond".equals(styleString)) {
            style = SimpleMarkerSymbol.Style.DIAMOND;
        } else if ("triangle".equals(styleString)) {
            style = SimpleMarkerSymbol.Style.TRIANGLE;
        } else if ("x".equals(styleString)) {
            style = SimpleMarkerSymbol.Style.X;
        }
        int fillColor = Color.WHITE;
        if (reader.hasKey("backgroundColor")) {
            fillColor = ColorUtil.parse(reader.getString("backgroundColor"));
        }
        int outlineColor = Color.BLACK;
        if (reader.hasKey("color")) {
            outlineColor = ColorUtil.parse(reader.getString("color"));
        }
        // each missing dimension defaults to 36
        int size = Math.max(reader.hasKey("width") ? reader.getInt("width") : 36,
                reader.hasKey("height") ? reader.getInt("height") : 36);
        double fontSize = 14;
        if (reader.hasKey("fontSize")) {
            fontSize = reader.getDouble("fontSize");
        }
        String label = reader.getString("label");
        double angle = reader.getDouble("angle");
        return makeSymbol(style, fillColor, outlineColor, size, (float) (reader.hasKey("outlineWidth") ? reader.getDouble("outlineWidth") : 2), (float) fontSize, label, angle);
    }

}
