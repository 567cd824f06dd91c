// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.LinearUnit (written from the app's calls).
package com.esri.core.geometry;

/**
 * A length unit; its factor is in metres.
 */
public class LinearUnit extends Unit {

    public static final class Code {
        public static final int METER = 9001;
        public static final int FOOT = 9002;
        public static final int KILOMETER = 9036;
        public static final int MILE_STATUTE = 9093;

        private Code() {
        }
    }

    LinearUnit(int id, double metres) {
        super(id, metres);
    }
}
