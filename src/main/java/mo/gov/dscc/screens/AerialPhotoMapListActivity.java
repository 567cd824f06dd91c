/*
 * Runs the aerial photo map screen: one main switch for the aerial base layer and two overlay
 * switches for street boundaries and street labels, all backed by flags in Settings. onCreate
 * labels the views, loads the three flags and attaches one shared click listener. Turning the main
 * switch on needs a network connection and a confirmation in a dialog. Every other tap on it ends
 * with all three flags off. The overlay switches can only be used while the base layer is on.
 * Changes to the base layer post "MapShouldReload" so the map can redraw.
 */
package mo.gov.dscc.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.util.Network;

public class AerialPhotoMapListActivity extends Activity {

	/**
	 * Filled from a string resource in onCreate. It is empty before that, so the dialog must not
	 * be built earlier.
	 */
	private String dialogMessage = "";

	/**
	 * Set in onCreate and used as the Context inside the nested listeners, where `this` would mean
	 * the anonymous class.
	 */
	private Activity thisActivity = null;

	/**
	 * One listener serves all five views and branches on the view id.
	 */
	private View.OnClickListener buttonClick = view -> {
		switch (view.getId()) {
		case R.id.dismissButton:
			finish();
			break;

		case R.id.showMapButton:
			// Asks through a notification for the map to be shown, then closes this screen.
			Notification.postNotification("MapViewShouldBeShown", null);
			finish();
			break;
		case R.id.aerialPhotoMapSwitch:
			// A CheckBox toggles itself before its click listener runs, so isChecked() is already
			// the new state.
			final boolean enabled = ((CheckBox) view).isChecked();
			if (Network.isConnected()) {
				if (enabled) {
					// Ask for confirmation before turning on the aerial photo map
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
							builder.setTitle(R.string.common_appName);
							builder.setMessage(dialogMessage);
							// Not cancelable, so the dialog can only close through OK or Cancel. A
							// back press therefore cannot leave the box checked with the setting
							// unsaved.
							builder.setCancelable(false);
							builder.setPositiveButton(Strings.getString("common.ok"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// On OK the base layer is turned on, both overlays are reset
									// to off, their switches are enabled and the map is told to
									// reload.
									Settings.setAerialPhotoMapEnabled(true);
									Settings.setAeroStreetMapEnabled(false);
									Settings.setAeroStreetNameMapEnabled(false);
									setEnabledAll(true);
									Notification.postNotification("MapShouldReload", null);
								}
							});

							builder.setNegativeButton(Strings.getString("common.cancel"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel stores all three flags as off and unchecks the main
									// switch to match. Unlike OK, it posts no reload.
									Settings.setAerialPhotoMapEnabled(false);
									Settings.setAeroStreetMapEnabled(false);
									Settings.setAeroStreetNameMapEnabled(false);
									setEnabledAll(false);
									CheckBox checkBox = findViewById(R.id.aerialPhotoMapSwitch);
									checkBox.setChecked(false);
								}
							});
							builder.show();
						}
					});
					// Returns so the shared disable step below does not run. Here the flags change
					// only in the dialog callbacks.
					return;
				}
			} else {
				// When offline the tap is refused: a toast is shown, the box is unchecked, and the
				// code falls through to the disable step.
				Toast.makeText(thisActivity, Strings.getString("msg.noInternet"), Toast.LENGTH_SHORT).show();
				CheckBox checkBox = findViewById(R.id.aerialPhotoMapSwitch);
				checkBox.setChecked(false);
			}
			// Reached when the switch is turned off while online, or after any tap while offline.
			// All flags are cleared, the overlays are disabled and a reload is posted.
			Settings.setAerialPhotoMapEnabled(false);
			Settings.setAeroStreetMapEnabled(false);
			Settings.setAeroStreetNameMapEnabled(false);
			setEnabledAll(false);
			Notification.postNotification("MapShouldReload", null);

			break;
		case R.id.aerialPhotoStreetSwitch:
			// Overlay flags are stored straight from the box state and post no reload.
			Settings.setAeroStreetMapEnabled(((CheckBox) view).isChecked());
			break;
		case R.id.aerialPhotoStreetNameSwitch:
			Settings.setAeroStreetNameMapEnabled(((CheckBox) view).isChecked());
			break;
		}

	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		thisActivity = this;
		Settings.updateLocale(this);
		dialogMessage = GeoGuide.getContext().getResources().getString(R.string.msg_aeromapcausedata);

		setContentView(R.layout.aerial_photo_map_setting);

		TextView textView = findViewById(android.R.id.title);
		textView.setText(Strings.getString("common.aerialPhoto"));
		Button dismissButton = findViewById(R.id.dismissButton);
		dismissButton.setText(Strings.getString(("common.back")));
		Button mapButton = findViewById(R.id.showMapButton);
		mapButton.setText(Strings.getString(("common.map")));
		CheckBox aeroCb = findViewById(R.id.aerialPhotoMapSwitch);
		aeroCb.setText(Strings.getString(("common.aerialPhoto")));
		CheckBox streetBoundaryCb = findViewById(R.id.aerialPhotoStreetSwitch);
		streetBoundaryCb.setText(Strings.getString(("common.aerialPhoto.streetBoundary")));
		CheckBox streetLabelCb = findViewById(R.id.aerialPhotoStreetNameSwitch);
		streetLabelCb.setText(Strings.getString(("common.aerialPhoto.streetLabel")));

		// The overlay switches are enabled only when the stored base-layer flag is on.
		boolean enabled = Settings.isAerialPhotoMapEnabled();
		setEnabledAll(enabled);
		aeroCb.setChecked(enabled);
		streetBoundaryCb.setChecked(Settings.isAeroStreetMapEnabled());
		streetLabelCb.setChecked(Settings.isAeroStreetNameMapEnabled());

		setButtonClick(new int[] { R.id.dismissButton, R.id.showMapButton, R.id.aerialPhotoMapSwitch, R.id.aerialPhotoStreetSwitch, R.id.aerialPhotoStreetNameSwitch },
				buttonClick);

	}

	/**
	 * Attaches the listener to each id in turn and silently skips ids that are not in the layout.
	 */
	private void setButtonClick(int[] views, View.OnClickListener listener) {

		View view = null;
		for (int i = 0; i < views.length; i++) {
			view = this.findViewById(views[i]);
			if (view != null)
				view.setOnClickListener(listener);
		}
	}

	/**
	 * When disabling, both overlay boxes are unchecked first. When enabling, their checked state
	 * is left alone. setChecked does not fire the click listener, so no Settings flag is written
	 * here.
	 */
	private void setEnabledAll(boolean enabled) {
		if (!enabled) {
			((CheckBox) findViewById(R.id.aerialPhotoStreetNameSwitch)).setChecked(enabled);
			((CheckBox) findViewById(R.id.aerialPhotoStreetSwitch)).setChecked(enabled);
		}
		findViewById(R.id.aerialPhotoStreetNameSwitch).setEnabled(enabled);
		findViewById(R.id.aerialPhotoStreetSwitch).setEnabled(enabled);
	}

}
