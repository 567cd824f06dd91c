// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.map.Graphic (written from the app's calls).
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

/**
 * A geometry with the symbol it is drawn with. Immutable; the same symbol instance is handed back.
 */
public class Graphic {

    private final Geometry geometry;
    private final Symbol symbol;

    public Graphic(Geometry geometry, Symbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
