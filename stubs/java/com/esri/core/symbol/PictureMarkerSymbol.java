// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.PictureMarkerSymbol (written from the app's calls).
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

/**
 * A marker drawn with a Drawable; its size starts as the drawable's intrinsic size.
 */
public class PictureMarkerSymbol extends MarkerSymbol {

    public PictureMarkerSymbol(Drawable drawable) {
        setWidth(Math.max(0, drawable.getIntrinsicWidth()));
        setHeight(Math.max(0, drawable.getIntrinsicHeight()));
    }
}
