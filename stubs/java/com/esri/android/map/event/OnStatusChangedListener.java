// Stand-in for the ArcGIS Runtime 10.x interface com.esri.android.map.event.OnStatusChangedListener (written from the app's calls).
package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Told when a layer or the map view changes status. Callbacks arrive on the main thread.
 */
public interface OnStatusChangedListener extends Serializable {

    public enum STATUS {
        INITIALIZED, INITIALIZATION_FAILED, LAYER_LOADED, LAYER_LOADING_FAILED
    }

    /**
     * @param source the layer, or the MapView for the map's own status
     */
    void onStatusChanged(Object source, STATUS status);
}
