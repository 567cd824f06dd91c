/*
 * Reports whether the device has an active network, by querying the Android connectivity service
 * through the context from GeoGuide.getContext().
 */
package mo.gov.dscc.util;

import android.content.Context;
import android.net.ConnectivityManager;

import mo.gov.dscc.GeoGuide;

public class Network
{
	public static boolean isConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)GeoGuide.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// A missing connectivity service counts as offline.
		if (connectivityManager == null)
		{
			return false;
		}
		else
		{
			return (connectivityManager.getActiveNetworkInfo() != null);
		}
	}
}
