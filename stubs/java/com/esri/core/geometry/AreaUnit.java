// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.AreaUnit (written from the app's calls).
package com.esri.core.geometry;

/**
 * An area unit; its factor is in square metres.
 */
public class AreaUnit extends Unit {

    public static final class Code {
        public static final int SQUARE_METER = 109404;
        public static final int SQUARE_FOOT = 109405;
        public static final int SQUARE_KILOMETER = 109414;
        public static final int SQUARE_MILE_STATUTE = 109439;

        private Code() {
        }
    }

    AreaUnit(int id, double squareMetres) {
        super(id, squareMetres);
    }
}
