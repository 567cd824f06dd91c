/*
 * Builds ArcGIS picture marker symbols from drawables, scaled so the longer side equals the
 * requested size, and caches one instance per drawable resource id.
 */
package mo.gov.dscc.screens;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.esri.core.symbol.PictureMarkerSymbol;

import mo.gov.dscc.GeoGuide;

public class PinSymbol extends PictureMarkerSymbol {

	static SparseArray<PinSymbol> cache = new SparseArray<PinSymbol>();

	public static PinSymbol getSymbol(int resourceId, float size) {

		// The cache is keyed by resource id alone, so a later call with a different size gets the
		// symbol that was built with the first size.
		PinSymbol ret = cache.get(resourceId);
		if (ret == null) {
			ret = new PinSymbol(resourceId, size);
			cache.put(resourceId, ret);
		}
		return ret;
	}

	private static final long serialVersionUID = -588841183130760627L;

	public PinSymbol(Drawable icon, float size) {

		super(icon);

		Rect bounds = icon.getBounds();

		float width = bounds.width();
		float height = bounds.height();

		// Example: bounds of 40x60 with size 30 give width 20, height 30 and a vertical offset of
		// 15. Empty bounds fall into the square case.
		if (width > height) {
			height = height / width * size;
			width = size;
		}
		else if (height > width) {
			width = width / height * size;
			height = size;
		}
		else {
			width = size;
			height = size;
		}

		setWidth(width);
		setHeight(height);
		setOffsetY(height * 0.5f);

	}

	public PinSymbol(int resId, float size) {
		this(GeoGuide.getContext().getResources().getDrawable(resId), size);
	}

}
