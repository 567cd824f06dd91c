// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.portal.BaseMap (type only; named in MapView constructors).
package com.esri.core.portal;

/**
 * A portal base map. Only the type is used by the app.
 */
public class BaseMap {
}
