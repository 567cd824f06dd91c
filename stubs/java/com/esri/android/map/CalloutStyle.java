// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.CalloutStyle (written from the app's calls).
package com.esri.android.map;

/**
 * Colours of the frame drawn behind the callout's view. The stand-in Callout keeps the style but
 * draws no frame.
 */
public class CalloutStyle {

    int backgroundColor = 0xFFFFFFFF;
    int backgroundAlpha = 0xFF;
    int frameColor = 0xFF000000;

    public CalloutStyle() {
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBackgroundAlpha(int alpha) {
        backgroundAlpha = alpha;
    }

    public void setFrameColor(int color) {
        frameColor = color;
    }
}
