/*
 * Contract for a hook that takes a provider name and a location and returns a location.
 */
package mo.gov.dscc.map64;

import android.location.Location;

public interface LocationModifier {

        Location modifyLocation(String provider, Location loc);

}
