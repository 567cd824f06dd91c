/*
 * A FrameLayout that hosts one swappable child view and measures itself to a suggested size in dp,
 * set by the constructor or by suggestDimension.
 */
package mo.gov.dscc.commons;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import mo.gov.dscc.util.UIUtil;

public class CalloutContentView extends FrameLayout {
    View mView;
    int suggestedWidth = 280;
    int suggestedHeight = 100;

    public CalloutContentView(Context context, int width, int height) {
        super(context);
        suggestedWidth = width;
        suggestedHeight = height;
    }

    public View getView() {
        return mView;
    }
    public void setView(View view) {
        // Detaches the previous child first, so views set here never pile up.
        UIUtil.removeSubview(mView);
        mView = view;
        UIUtil.addSubview(this, view, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxw = (int)UIUtil.convertDipToPixels(suggestedWidth);
        int height = (int)UIUtil.convertDipToPixels(suggestedHeight);
        // Example: 280 dp at scale 2 is 560 px; a parent limit of 400 px makes the width 400,
        // while the height always stays exact.
        int width = Math.min(maxw, getDefaultSize(maxw, widthMeasureSpec));
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void suggestDimension(int width, int height) {
        suggestedWidth = width;
        suggestedHeight = height;
    }
}
