// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.SimpleFillSymbol (written from the app's calls).
package com.esri.core.symbol;

/**
 * A solid fill of one colour with an optional outline. setAlpha replaces the alpha of the fill
 * colour (0-255).
 */
public class SimpleFillSymbol implements Symbol {

    private int color;
    private SimpleLineSymbol outline;

    public SimpleFillSymbol(int color) {
        this.color = color;
    }

    public void setAlpha(int alpha) {
        color = (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }
}
