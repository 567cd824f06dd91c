// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.Callout (written from the app's calls).
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;

import com.esri.core.geometry.Point;

/**
 * A view shown over the map at a map point. The view is a child of the MapView whose bottom centre
 * sits at the point's screen position moved by the offset (x to the right, y up), and it follows
 * the map when the map moves.
 */
public class Callout {

    private final MapView mapView;
    private CalloutStyle style = new CalloutStyle();
    private int offsetX;
    private int offsetY;
    private Point point;
    private View content;

    Callout(MapView mapView) {
        this.mapView = mapView;
    }

    public void setStyle(CalloutStyle style) {
        this.style = style;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        mapView.requestLayout();
    }

    /**
     * Shows view at mapPoint, replacing the view shown before.
     */
    public void show(Point mapPoint, View view) {
        if (content != null)
            mapView.removeView(content);
        point = mapPoint;
        content = view;
        mapView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hide() {
        if (content != null)
            mapView.removeView(content);
        content = null;
        point = null;
    }

    /**
     * Places the shown view (called from MapView.onLayout); a view whose point cannot be mapped to
     * the screen yet gets no space.
     */
    void layout() {
        if (content == null)
            return;
        Point p = mapView.toScreenPoint(point);
        if (p == null) {
            content.layout(0, 0, 0, 0);
            return;
        }
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int left = (int) Math.round(p.getX() + offsetX - w / 2.0);
        int bottom = (int) Math.round(p.getY() - offsetY);
        content.layout(left, bottom - h, left + w, bottom);
    }
}
