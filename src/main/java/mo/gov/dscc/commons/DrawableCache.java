/*
 * Keeps drawables in a HashMap keyed by string, with no eviction; put replaces any earlier entry
 * under the same key.
 */
package mo.gov.dscc.commons;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class DrawableCache {
    private Map<String, Drawable> cache = new HashMap<>();

    public Drawable get(String key) {
        return cache.get(key);
    }

    public BitmapDrawable getBitmapDrawable(String key) {
        Drawable drawable = get(key);
        // Returns null both for a missing key and for a cached drawable that is not a bitmap.
        return (drawable instanceof BitmapDrawable) ? (BitmapDrawable) drawable : null;
    }

    public void put(String key, Drawable value) {
        cache.put(key, value);
    }
}
