/*
 * Shows a feature category's icon, or a spinner while no icon is available or the category's
 * features are loading. setCategory moves the observer from the old category to the new one and
 * then renders once. After that, the shared observer re-renders whenever the category reports a
 * change to its icon data or loading flag. setIconDrawable looks up both child views on every call
 * and does nothing to a view that is absent.
 */
package mo.gov.dscc.screens.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import mo.gov.dscc.R;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;

public class CategoryCell extends RelativeLayout {
    
    GGFeatureCategory category;

    public CategoryCell(Context context) {
        super(context);
    }
    
    public CategoryCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CategoryCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public GGFeatureCategory getCategory() {
        return category;
    }

    /**
     * Detaches from the previous category before attaching, so the old category's changes stop
     * reaching this cell. Passing null clears the cell, and setIconDrawable(null) then shows the
     * spinner.
     */
    public void setCategory(GGFeatureCategory category) {
        if (this.category != null) {
            this.category.kvo.removeObserver("iconImageData", kvoOnCategoryIconImageData);
            this.category.kvo.removeObserver("featuresLoading", kvoOnCategoryIconImageData);
        }
        this.category = category;
        if (this.category != null) {
            category.kvo.addWeakObserver("iconImageData", kvoOnCategoryIconImageData, false);
            category.kvo.addWeakObserver("featuresLoading", kvoOnCategoryIconImageData, false);
        }
        Drawable categoryIcon = null;
        if (category != null) {
            categoryIcon = iconOf(category);
        }
        setIconDrawable(categoryIcon);
    }

    /** The downloaded icon, or the bundled one while none is downloaded. */
    private Drawable iconOf(GGFeatureCategory category) {
        Drawable icon = category.getIconDrawable();
        // A resource id of 0 means there is no bundled icon, so the lookup is skipped and null is
        // returned, which leads to the spinner.
        if (icon == null && category.getIconResourceId() != 0) {
            icon = getContext().getResources().getDrawable(category.getIconResourceId());
        }
        return icon;
    }

    /**
     * One observer serves both keys. It ignores the values it is passed and re-reads the icon from
     * the current category.
     */
    KvoObserver kvoOnCategoryIconImageData = new KvoObserver() {
        @Override
        public void onChange(final Object object,
                final String key,
                final Object oldValue,
                final Object newValue,
                final boolean isPrior) {
            // Views are only touched inside this runnable, which ThreadUtil runs on the main
            // thread.
            ThreadUtil.runOrPostOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("DSCC","" + CategoryCell.class.getSimpleName() + " icon image data did change for " + category);
                    // Drops notifications from a category this cell no longer shows, for example
                    // one queued before setCategory switched to another category.
                    if (object == category) {
                        setIconDrawable(iconOf(category));
                    }
                }
            });
        }
    };

    public void setIconDrawable(Drawable categoryIcon) {
        ImageView iconView = UIUtil.findViewById(this, R.id.iconView, ImageView.class);
        ProgressBar catUpdateSpinner = UIUtil.findViewById(this, R.id.catUpdateSpinner, ProgressBar.class);
        // Loading outranks a present icon: a category with a downloaded icon whose featuresLoading
        // is true still shows the spinner.
        boolean catLoading = category == null? false : category.isFeaturesLoading();
        if (categoryIcon == null || catLoading) {
            if (iconView != null) {
                iconView.setVisibility(GONE);
            }
            if (catUpdateSpinner != null) {
                catUpdateSpinner.setVisibility(VISIBLE);
            }
        } else {
            if (iconView != null) {
                iconView.setImageDrawable(categoryIcon);
            }
            if (iconView != null) {
                iconView.setVisibility(VISIBLE);
            }
            if (catUpdateSpinner != null) {
                catUpdateSpinner.setVisibility(GONE);
            }
        }
    }


}
