/*
 * Shows a bookmark on the map. With zoomTo, it starts MapActivity carrying the bookmark through
 * GeoGuide shared data, with CLEAR_TOP so an existing map screen is reused and screens above it
 * are closed. Otherwise it only sets the map callout.
 */
package mo.gov.dscc.screens.map;

import android.content.Context;
import android.content.Intent;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.bookmark.GGBookmark;

public class GGBookmarkModule {

    public static void showBookmark(Context context, GGBookmark bookmark, boolean zoomTo) {
        if (context == null || bookmark == null) return;
        if (zoomTo) {
            Intent intent = new Intent(context, MapActivity.class);
            intent.putExtra("bookmark", GeoGuide.putSharedData(bookmark));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            MapActivity.setCallout(bookmark);
        }
    }

}
