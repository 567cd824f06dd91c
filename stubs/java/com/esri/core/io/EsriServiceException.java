// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.io.EsriServiceException (written from the app's calls).
package com.esri.core.io;

/**
 * A failed service request; the message starts with the HTTP status code when there is one.
 */
public class EsriServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public EsriServiceException(String message) {
        super(message);
    }

    public EsriServiceException(int code, String message) {
        super(code + " " + message);
    }

}
