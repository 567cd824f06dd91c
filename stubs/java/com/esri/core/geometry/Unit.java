// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.Unit (written from the app's calls).
package com.esri.core.geometry;

/**
 * A unit of measure known by its well-known id, with its size in the base unit (metre or square
 * metre).
 */
public abstract class Unit {

    private final int id;
    /** Size of one unit in the base unit. */
    final double factor;

    Unit(int id, double factor) {
        this.id = id;
        this.factor = factor;
    }

    /**
     * A LinearUnit for 9001 m, 9002 ft, 9036 km and 9093 mi; an AreaUnit for 109404 m²,
     * 109405 ft², 109414 km² and 109439 mi². Other ids throw IllegalArgumentException.
     */
    public static Unit create(int id) {
        switch (id) {
        case LinearUnit.Code.METER:
            return new LinearUnit(id, 1);
        case LinearUnit.Code.FOOT:
            return new LinearUnit(id, 0.3048);
        case LinearUnit.Code.KILOMETER:
            return new LinearUnit(id, 1000);
        case LinearUnit.Code.MILE_STATUTE:
            return new LinearUnit(id, 1609.344);
        case AreaUnit.Code.SQUARE_METER:
            return new AreaUnit(id, 1);
        case AreaUnit.Code.SQUARE_FOOT:
            return new AreaUnit(id, 0.09290304);
        case AreaUnit.Code.SQUARE_KILOMETER:
            return new AreaUnit(id, 1e6);
        case AreaUnit.Code.SQUARE_MILE_STATUTE:
            return new AreaUnit(id, 2589988.110336);
        default:
            throw new IllegalArgumentException("Unknown unit id " + id);
        }
    }

    public int getID() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Unit && ((Unit) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
