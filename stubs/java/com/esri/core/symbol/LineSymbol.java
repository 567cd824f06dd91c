// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.LineSymbol (written from the app's calls).
package com.esri.core.symbol;

/**
 * A symbol for lines: colour (ARGB) and width in px.
 */
public abstract class LineSymbol implements Symbol {

    private int color;
    private float width;

    protected LineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
