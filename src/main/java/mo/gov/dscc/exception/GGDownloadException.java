/*
 * Signals a failed download, always carrying the same fixed message and no cause.
 */
package mo.gov.dscc.exception;

public class GGDownloadException extends GGException {

	private static final long serialVersionUID = 8742524883001343180L;

	public GGDownloadException() {
		super("下載時發生錯誤");
	}
}
