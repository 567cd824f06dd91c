// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.portal.WebMap (type only; named in MapView constructors).
package com.esri.core.portal;

/**
 * A portal web map. Only the type is used by the app.
 */
public class WebMap {
}
