// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.io.EsriServiceException (written from the app's calls).
package com.esri.core.io;

/**
 * A failed service request, with the HTTP status code when there is one (0 otherwise).
 */
public class EsriServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public EsriServiceException(String message) {
        super(message);
        code = 0;
    }

    public EsriServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
