/*
 * Starts a screen that shows a BusRoutesFragment, placing the given sid in the intent under "sid".
 */
package mo.gov.dscc.screens.bus;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import mo.gov.dscc.util.GGFragmentActivity;

public class BusRoutesActivity extends GGFragmentActivity {

	
	public static void startActivity(Context ctx, int sid) {
		Intent i = new Intent(ctx, BusRoutesActivity.class);
		i.putExtra("sid", sid);
		ctx.startActivity(i);
	}
	
	
	@Override
	protected Fragment makeFragment() {
		// A new fragment is created each time this is called.
		return new BusRoutesFragment();
	}
}
