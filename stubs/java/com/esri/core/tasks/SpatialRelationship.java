// Stand-in for the ArcGIS Runtime 10.x enum com.esri.core.tasks.SpatialRelationship (written from the app's calls).
package com.esri.core.tasks;

/**
 * Spatial relationships a query can ask for.
 */
public enum SpatialRelationship {
    CONTAINS, CROSSES, ENVELOPE_INTERSECTS, INDEX_INTERSECTS, INTERSECTS, OVERLAPS, TOUCHES, WITHIN
}
