package com.esri.android.map;

/** What the stand-in map keeps of a layer, for tests: whether it is on a map and visible. */
public class LayerState {

    public static boolean onMap(Layer layer) {
        return layer != null && layer.mapView != null;
    }

    public static boolean visible(Layer layer) {
        return layer.visible;
    }
}
