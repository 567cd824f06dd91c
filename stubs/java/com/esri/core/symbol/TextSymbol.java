// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.TextSymbol (written from the app's calls).
package com.esri.core.symbol;

/**
 * A text label: size in px, ARGB colour, horizontal alignment about the point and an offset in px
 * (positive y moves the text up).
 */
public class TextSymbol implements Symbol {

    public enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    private float size;
    private String text;
    private int color;
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
    private float offsetY;

    public TextSymbol(int size, String text, int color) {
        this.size = size;
        this.text = text;
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
