/*
 * Signals that no internet connection is available, always with the same fixed message and no
 * cause.
 */
package mo.gov.dscc.exception;

public class GGNoNetworkException extends GGException {

	private static final long serialVersionUID = -339371665293126551L;

	public GGNoNetworkException() {
		super("尚未連接互聯網");
	}
}
