/*
 * Shows the bus stop district list fragment, and when any activity it started returns, forwards
 * that result code and data to its own caller and closes.
 */
package mo.gov.dscc.screens.bus;

import android.content.Intent;

import android.support.v4.app.Fragment;

import mo.gov.dscc.util.GGFragmentActivity;

public class BusStopDistrictsActivity extends GGFragmentActivity {

	@Override
	protected Fragment makeFragment() {
		return new BusStopDistrictsFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		this.finish();
	}

}
