// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.ags.MapServiceCapabilities (written from the app's calls).
package com.esri.core.ags;

/**
 * The operations a map service offers, from its "capabilities" string (e.g. "Map,Query,Data").
 * The app only passes it around.
 */
public class MapServiceCapabilities {

    private final String text;

    MapServiceCapabilities(String text) {
        this.text = text;
    }

    /**
     * The capabilities string as the service sent it.
     */
    @Override
    public String toString() {
        return text;
    }
}
