/*
 * Runs doInBackground on a new thread while a non-cancelable spinner dialog is shown. When the
 * work ends, it dismisses the dialog and calls onSuccess or onError on the main thread. Subclasses
 * supply the work and both outcomes, while beforeStart and afterStart are hooks that run on the
 * calling thread around the thread start. showRetry opens an error dialog whose retry button calls
 * show again with the same title and message.
 */
package mo.gov.dscc.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class ModalOperationDialogUtil {
	String dialogTitle;
	String dialogMessage;
	Context context;

	public ModalOperationDialogUtil(Context context, String dialogTitle,
			String dialogMessage) {
		this.context = context;
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
	}

	public abstract void doInBackground();

	public void afterStart() {
	}

	public void beforeStart() {
	}

	public abstract void onError(Exception error);

	public abstract void onSuccess();

	public void show() {
		final ProgressDialog alert = new ProgressDialog(context);
		alert.setTitle(dialogTitle);
		alert.setMessage(dialogMessage);
		alert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		alert.setCancelable(false);
		alert.show();

		// beforeStart runs after the spinner appears but before the worker starts, while
		// afterStart may run when the work is already underway.
		beforeStart();

		new Thread() {
			@Override
			public void run() {
				try {

					ModalOperationDialogUtil.this.doInBackground();
					// Both the dismissal and the callback are posted to the main thread because
					// the dialog belongs to the UI.
					ThreadUtil.postOnMainThread(new Runnable() {
						@Override
						public void run() {
							alert.dismiss();
							onSuccess();
						}
					});
				} catch (final Exception e) {
					ThreadUtil.postOnMainThread(new Runnable() {
						@Override
						public void run() {
							alert.dismiss();
							onError(e);
						}
					});
				}
			}
		}.start();

		afterStart();
	}

	public void showRetry(String msgError, String msgRetry, String msgCancel) {
		new AlertDialog.Builder(context)
				.setTitle(dialogTitle)
				.setMessage(msgError)
				.setPositiveButton(msgRetry,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ModalOperationDialogUtil.this.show();
							}

						})
				.setNegativeButton(msgCancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).create().show();
	}
}
