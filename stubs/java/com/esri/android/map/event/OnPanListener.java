// Stand-in for the ArcGIS Runtime 10.x interface com.esri.android.map.event.OnPanListener (written from the app's calls).
package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Called around each step of a one-finger pan, with the previous and the current touch position
 * in screen px.
 */
public interface OnPanListener extends Serializable {

    void prePointerMove(float fromx, float fromy, float tox, float toy);

    void postPointerMove(float fromx, float fromy, float tox, float toy);

    void prePointerUp(float fromx, float fromy, float tox, float toy);

    void postPointerUp(float fromx, float fromy, float tox, float toy);
}
