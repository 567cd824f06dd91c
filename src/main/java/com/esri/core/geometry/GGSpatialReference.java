/*
 * Wraps an existing SpatialReference and forwards each overridden call to it, so ID, text,
 * tolerance, extent, equality, hash code and JSON all come from the wrapped object. getUnit is the
 * exception: any exception from the wrapped reference is logged and a fallback unit is returned
 * instead of propagating. Being declared in this package lets the class also override the
 * package-private a and writeReplace methods.
 */
package com.esri.core.geometry;

import java.io.ObjectStreamException;

import mo.gov.dscc.util.Log;

public class GGSpatialReference extends SpatialReference {

    /**
     * A null input yields null rather than a wrapper around a null delegate.
     */
    public static GGSpatialReference createFromSpatialReference(SpatialReference ref) {
        return ref == null ? null : new GGSpatialReference(ref);
    }

    /**
     * Delegate that every overridden method calls; assigned in the constructor.
     */
    SpatialReference sr;

    protected GGSpatialReference(SpatialReference ref) {
        sr = ref;
    }

    @Override
    double a(int varID) {
        return sr.a(varID);
    }

    @Override
    public boolean equals(Object other) {
        return sr.equals(other);
    }

    @Override
    public double getConvergenceAngle(Point location) {
        return sr.getConvergenceAngle(location);
    }

    @Override
    public Type getCoordinateSystemType() {
        return sr.getCoordinateSystemType();
    }

    @Override
    public SpatialReference getGCS() {
        return sr.getGCS();
    }

    @Override
    public int getID() {
        return sr.getID();
    }

    @Override
    public int getLatestID() {
        return sr.getLatestID();
    }

    @Override
    public int getOldID() {
        return sr.getOldID();
    }

    @Override
    public Envelope getPannableExtent() {
        return sr.getPannableExtent();
    }

    @Override
    public String getText() {
        return sr.getText();
    }

    @Override
    public double getTolerance() {
        return sr.getTolerance();
    }

    @Override
    public Unit getUnit() {
        try {
            return sr.getUnit();
        } catch (Exception e) {
            Log.w("DSCC", "Getting unit from spatial reference generated error: " + e.getMessage());
            e.printStackTrace();
            // Fall back to meters
            return Unit.create(9001);
        }
    }

    @Override
    public int hashCode() {
        return sr.hashCode();
    }

    @Override
    public boolean isAnyWebMercator() {
        return sr.isAnyWebMercator();
    }

    @Override
    public boolean isWGS84() {
        return sr.isWGS84();
    }

    @Override
    public String toJson() {
        return sr.toJson();
    }

    @Override
    public String toString() {
        return sr.toString();
    }

    /**
     * Serialization writes whatever the wrapped reference substitutes for itself, not this
     * wrapper's own fields.
     */
    @Override
    Object writeReplace() throws ObjectStreamException {
        return sr.writeReplace();
    }

}
