// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.io.UserCredentials (type only; the app never fills it in).
package com.esri.core.io;

/**
 * Credentials for a secured service. The app passes it through without setting anything.
 */
public class UserCredentials {
}
