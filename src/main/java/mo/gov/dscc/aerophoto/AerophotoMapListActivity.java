/*
 * Settings screen for the aerial photo map and its street-boundary and street-label overlays.
 * onCreate applies the stored locale, labels the views through Strings, sets the checkboxes from
 * Settings and routes every click to one listener. Turning the main switch on needs a network
 * connection and a confirmation dialog. OK enables the aerial layer with both overlays reset to
 * off, while Cancel turns everything off. The "Map" button posts "aeroPhotoForceQuitSetting" and
 * closes the screen.
 */
package mo.gov.dscc.aerophoto;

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

public class AerophotoMapListActivity extends Activity {

	/**
	 * Kept so that the dialog and toast built inside the anonymous classes can use this activity
	 * as their context.
	 */
	private Activity thisActivity = null;
	private String dialogMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		thisActivity = this;
		// Runs before setContentView so that resources inflated by the layout follow the stored
		// language.
		Settings.updateLocale(thisActivity);

		dialogMessage = GeoGuide.getContext().getResources().getString(R.string.msg_aeromapcausedata);
		
		setContentView(R.layout.aerophoto_map_setting);

		((TextView) findViewById(android.R.id.title)).setText(Strings.getString("common.aerialphoto"));
		((Button)findViewById(R.id.dismissButton)).setText(
				Strings.getString("common.back"));
		((Button)findViewById(R.id.showMapButton)).setText(
				Strings.getString("common.map"));
		
		((TextView)findViewById(R.id.aeroPhotoShowButton)).setText(
				Strings.getString("common.aerialphoto"));
		((CheckBox)findViewById(R.id.aeroPhotoStreetSwitch)).setText(
				Strings.getString("common.aerialPhoto.streetBoundary"));
		((CheckBox)findViewById(R.id.aeroPhotoStreetNameSwitch)).setText(
				Strings.getString("common.aerialPhoto.streetLabel"));
		

		// Set enabled settings
		setEnabledAll(Settings.isAerophotoMapEnabled());
		((CheckBox)findViewById(R.id.aeroPhotoMapSwitch)).setChecked(
				Settings.isAerophotoMapEnabled());
		((CheckBox)findViewById(R.id.aeroPhotoStreetSwitch)).setChecked(
				Settings.isAeroStreetMapEnabled());
		((CheckBox)findViewById(R.id.aeroPhotoStreetNameSwitch)).setChecked(
				Settings.isAeroStreetNameMapEnabled());

		// All of these views share one listener; setButtonClick skips any ID that is not present
		// in the layout.
		int[] ids = { 
				R.id.dismissButton,
				R.id.showMapButton,
				R.id.aeroPhotoMapSwitch,
				R.id.aeroPhotoShowButton,
				R.id.aeroPhotoStreetSwitch,
				R.id.aeroPhotoStreetNameSwitch
		};
		setButtonClick(ids, buttonClick);
	} // func


	private void setButtonClick(int[] ids, View.OnClickListener cb) {
		for (int i=0; i<ids.length; i++) {
			View v = findViewById( ids[i] );
			if (v != null) {
				v.setOnClickListener( cb );
			}
		}
	}
	

	private View.OnClickListener buttonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {

			case R.id.dismissButton:
				AerophotoMapListActivity.this.finish();

				break;
			case R.id.showMapButton:	
				
				Notification.postNotification("aeroPhotoForceQuitSetting", null);
				AerophotoMapListActivity.this.finish();
			
				break;

			case R.id.aeroPhotoMapSwitch:
				CheckBox cb = ((CheckBox)v);
				// When the device is connected and the switch is checked, the dialog is queued and
				// the break leaves the switch statement. When the switch is unchecked, or the
				// device is offline, control falls to the code after this if, which turns all
				// three flags off and posts "aeroPhotoChanged".
				if(Network.isConnected()) {
				if(cb.isChecked()){
				
				// Ask for confirmation before enabling the aerial photo map
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The dialog is not cancelable, so the user must choose OK or Cancel and
						// the switch cannot be left checked with the setting off.
						AlertDialog.Builder alert = new AlertDialog.Builder(
								thisActivity);

						alert.setTitle(R.string.common_appName);
						alert.setMessage(dialogMessage);
						alert.setCancelable(false);
						alert.setPositiveButton(
								Strings.getString("common.ok"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Overlays are forced off so that a newly enabled aerial
										// layer always starts without street boundaries or labels.
										Settings.setAerophotoMapEnabled(true);
										Settings.setAeroStreetMapEnabled(false);
										Settings.setAeroStreetNameMapEnabled(false);
										//Notify the consumer
										setEnabledAll(true);
										Notification.postNotification("aeroPhotoChanged", null);

									}
								});
						alert.setNegativeButton(
								Strings.getString("common.cancel"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Cancel reverts the flags and unchecks the main switch
										// but posts no notification, since nothing was enabled.
										Settings.setAerophotoMapEnabled(false);
										Settings.setAeroStreetMapEnabled(false);
										Settings.setAeroStreetNameMapEnabled(false);
										setEnabledAll(false);
										((CheckBox)findViewById(R.id.aeroPhotoMapSwitch)).setChecked(false);
									} // func
								});
						
						alert.show();
					} // func
				});
				break;
				}  //if
				} //if
				else
				{
					// Offline: the main switch is forced back off before falling through to the
					// reset below.
					Toast.makeText(
							thisActivity,
							Strings.getString("msg.noInternet"),							
							Toast.LENGTH_SHORT).show();
					((CheckBox)findViewById(R.id.aeroPhotoMapSwitch)).setChecked(false);
				}
				// Reached when the switch was unchecked or the device is offline.
				Settings.setAerophotoMapEnabled(false);
				Settings.setAeroStreetMapEnabled(false);
				Settings.setAeroStreetNameMapEnabled(false);
				//Notify the consumer
				setEnabledAll(false);
				
				Notification.postNotification("aeroPhotoChanged", null);
				
				break;
				
			case R.id.aeroPhotoStreetSwitch:
				CheckBox cbs = ((CheckBox)v);
				
				// Overlay switches save directly and post nothing here; the Settings setters still
				// notify kvo observers when the value changes.
				Settings.setAeroStreetMapEnabled(cbs.isChecked());
				break;
				
			case R.id.aeroPhotoStreetNameSwitch:
				CheckBox cbsn = ((CheckBox)v);
				Settings.setAeroStreetNameMapEnabled(cbsn.isChecked());
										
				break;
			} // switch
		}
	};
	/**
	 * Disabling also unchecks both overlay boxes so that they show off; enabling leaves their
	 * checked state unchanged.
	 */
	private void setEnabledAll(boolean value)
	{
		if(!value)
		{
			((CheckBox)findViewById(R.id.aeroPhotoStreetNameSwitch)).setChecked(value);
			((CheckBox)findViewById(R.id.aeroPhotoStreetSwitch)).setChecked(value);
		}
		findViewById(R.id.aeroPhotoStreetNameSwitch).setEnabled(value);
		findViewById(R.id.aeroPhotoStreetSwitch).setEnabled(value);
	}

}
