/*
 * Hosts a BusRouteFragment for one route direction. It passes rid and direction as intent extras
 * under the keys that fragment reads from its arguments, and mirrors the selection in GeoGuide.
 */
package mo.gov.dscc.screens.bus;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.bus.GGBusRouteDirection;
import mo.gov.dscc.util.GGFragmentActivity;

public class BusRouteActivity extends GGFragmentActivity
{

	public static void startActivity(Context ctx, GGBusRouteDirection dir, boolean animated)
	{
		// A null direction only clears the GeoGuide selection and starts nothing.
		if (dir != null)
		{
			Intent intent = new Intent(ctx, BusRouteActivity.class);
			intent.putExtra("rid", dir.getRid());
			intent.putExtra("direction", dir.getDirection());
			GeoGuide.getInstance().setSelectedBusRouteDirection(dir);
			if (!animated) intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivity(intent);
		}
		else
			GeoGuide.getInstance().setSelectedBusRouteDirection(null);
	}

	@Override
	protected Fragment makeFragment()
	{
		return new BusRouteFragment();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back clears the selected direction in both BusStates and GeoGuide.
		BusStates.current.setSelectedDirection(null);
		GeoGuide.getInstance().setSelectedBusRouteDirection(null);
		finish();
	}
}
