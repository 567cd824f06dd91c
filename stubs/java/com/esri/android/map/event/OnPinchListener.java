// Stand-in for the ArcGIS Runtime 10.x interface com.esri.android.map.event.OnPinchListener (written from the app's calls).
package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Called around the stages of a two-finger pinch, with both touch positions in screen px and the
 * change of their distance since the pinch began.
 */
public interface OnPinchListener extends Serializable {

    void prePointersDown(float x1, float y1, float x2, float y2, double factor);

    void postPointersDown(float x1, float y1, float x2, float y2, double factor);

    void prePointersMove(float x1, float y1, float x2, float y2, double factor);

    void postPointersMove(float x1, float y1, float x2, float y2, double factor);

    void prePointersUp(float x1, float y1, float x2, float y2, double factor);

    void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
