// Stand-in for the ArcGIS Runtime 10.x interface com.esri.android.map.event.OnZoomListener (written from the app's calls).
package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Called before and after a zoom made by a gesture, with its focus in screen px and the zoom
 * factor (greater than 1 zooms in).
 */
public interface OnZoomListener extends Serializable {

    void preAction(float pivotX, float pivotY, double factor);

    void postAction(float pivotX, float pivotY, double factor);
}
