/*
 * Builds picture marker symbols at a given size, either from a bitmap or from an image URL. Both
 * factories set the leader offset to half the height.
 */
package mo.gov.dscc.screens.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;

import mo.gov.dscc.GeoGuide;

public class ImageSymbol {

    /**
     * Wraps the bitmap in a drawable using the app's resources. A 36-high image gets a leader
     * offset of 18.
     */
    public static PictureMarkerSymbol makeBitmapSymbol(Bitmap bitmap, float width, float height) {
        BitmapDrawable drawable = new BitmapDrawable(GeoGuide.getInstance().getResources(), bitmap);
        PictureMarkerSymbol symbol = new PictureMarkerSymbol(drawable);
        symbol.setWidth(width);
        symbol.setHeight(height);
        symbol.setLeaderOffsetY(height / 2);
        return symbol;
    }

    public static PictureMarkerSymbol makeUrlImageSymbol(String url, float width, float height) {
        PictureMarkerSymbol symbol = new PictureMarkerSymbol(url);
        symbol.setWidth(width);
        symbol.setHeight(height);
        symbol.setLeaderOffsetY(height / 2);
        return symbol;
    }
}
