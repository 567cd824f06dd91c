// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.symbol.Symbol (written from the app's calls).
package com.esri.core.symbol;

/**
 * How a graphic is drawn. Symbols are plain value holders; the drawing code reads them.
 */
public interface Symbol {
}
