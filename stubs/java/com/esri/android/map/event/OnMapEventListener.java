// Stand-in for the ArcGIS Runtime 10.x interface com.esri.android.map.event.OnMapEventListener (only the type is used).
package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Listener passed to the web-map constructors of MapView; the app only passes it through.
 */
public interface OnMapEventListener extends Serializable {
}
