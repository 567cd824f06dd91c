/*
 * Base checked exception for the app's own errors; both constructors take a message, and the
 * second also keeps the underlying cause.
 */
package mo.gov.dscc.exception;

public class GGException extends Exception {

	private static final long serialVersionUID = 8770818656067634900L;

	public GGException(String detailMessage) {
		super(detailMessage);
	}

	public GGException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
