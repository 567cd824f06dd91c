package com.esri.android.map;

/**
 * Lets the screen tests see whether the map shows a layer.
 */
public class Layers {

    public static boolean isVisible(Layer layer) {
        return layer.visible;
    }
}
