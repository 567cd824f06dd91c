// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.MarkerSymbol (written from the app's calls).
package com.esri.core.symbol;

/**
 * A symbol drawn at a point: size in px, rotation in degrees (clockwise) and an offset in px
 * (positive y moves the symbol up).
 */
public abstract class MarkerSymbol implements Symbol {

    private float width;
    private float height;
    private float angle;
    private float offsetY;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
