// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.SimpleMarkerSymbol (written from the app's calls).
package com.esri.core.symbol;

/**
 * A marker drawn as a filled shape of one colour; width and height both start as the size.
 */
public class SimpleMarkerSymbol extends MarkerSymbol {

    public enum STYLE {
        CIRCLE, CROSS, DIAMOND, SQUARE, X
    }

    private int color;
    private int size;
    private STYLE style;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        this.color = color;
        this.size = size;
        this.style = style;
        setWidth(size);
        setHeight(size);
    }

}
