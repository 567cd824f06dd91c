// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.SimpleLineSymbol (written from the app's calls).
package com.esri.core.symbol;

/**
 * A solid line.
 */
public class SimpleLineSymbol extends LineSymbol {

    public SimpleLineSymbol(int color, float width) {
        super(color, width);
    }
}
