/*
 * Holds one list row: its view type, enabled flag and id, a title and detail text as GGString, an
 * image as a bitmap, drawable or drawable id, and an arbitrary data object. Fields start at zero,
 * null or false. Items built without an enabled argument therefore report disabled to the adapter.
 */
package mo.gov.dscc.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class GGListItem {
    Bitmap bitmap;
    Object data;
    GGString detailText;
    Drawable drawable;
    int drawableId;
    boolean enabled;
    int id;
    GGString title;
    int viewType;

    public GGListItem() {
    }

    /**
     * enabled is left false, so the adapter treats this row as not clickable.
     */
    public GGListItem(int viewType) {
        this.viewType = viewType;
    }

    public GGListItem(int viewType, boolean enabled) {
        this.setViewType(viewType);
        this.setEnabled(enabled);
    }

    public GGListItem(int viewType, Object data, boolean enabled) {
        this.setViewType(viewType);
        this.setData(data);
        this.setEnabled(enabled);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public Object getData() {
        return this.data;
    }

    public GGString getDetailText() {
        return this.detailText;
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    public int getDrawableId() {
        return this.drawableId;
    }

    public int getId() {
        // Lazily assign a random id when none has been set
        if (this.id == 0) {
            // Math.random() lies in [0, 1) and the factor is Integer.MAX_VALUE, so after
            // truncation the id falls in 0 to 2147483646. For example, 0.5 gives 1073741823. The
            // stored value is what later calls return.
            this.id = (int)(Math.random() * 2.147483647E9D);
        }

        return this.id;
    }

    public GGString getTitle() {
        return this.title;
    }

    public int getViewType() {
        return this.viewType;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setDetailText(GGString detailText) {
        this.detailText = detailText;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Setting 0 makes the next getId call pick a new random id.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(GGString title) {
        this.title = title;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
