// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.MapOnTouchListener (written from the app's calls).
package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The map's touch handling: one finger pans, two fingers pinch-zoom (applied when a finger goes
 * up), and a touch that goes down and up without moving is a single tap. Pan, pinch and zoom
 * listeners of the view are called around each step.
 */
public class MapOnTouchListener implements View.OnTouchListener {

    private final MapView mapView;
    private final int touchSlop;

    private float downX, downY, lastX, lastY;
    private boolean moved;
    private boolean pinching;
    private float pinchX1, pinchY1, pinchX2, pinchY2;
    private double pinchStart;

    public MapOnTouchListener(Context context, MapView view) {
        mapView = view;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called on the up event of a tap. Returns whether the tap was handled.
     */
    public boolean onSingleTap(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            moved = false;
            pinching = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                pinching = true;
                moved = true;
                trackPinch(event);
                pinchStart = distance();
                if (mapView.pinchListener != null)
                    mapView.pinchListener.prePointersDown(pinchX1, pinchY1, pinchX2, pinchY2, 0);
                if (mapView.pinchListener != null)
                    mapView.pinchListener.postPointersDown(pinchX1, pinchY1, pinchX2, pinchY2, 0);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (pinching) {
                if (event.getPointerCount() >= 2) {
                    double before = distance();
                    if (mapView.pinchListener != null)
                        mapView.pinchListener.prePointersMove(pinchX1, pinchY1, pinchX2, pinchY2, 0);
                    trackPinch(event);
                    if (mapView.pinchListener != null)
                        mapView.pinchListener.postPointersMove(pinchX1, pinchY1, pinchX2, pinchY2,
                                distance() - before);
                }
            } else {
                float x = event.getX(), y = event.getY();
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop)
                    moved = true;
                if (moved) {
                    if (mapView.panListener != null)
                        mapView.panListener.prePointerMove(lastX, lastY, x, y);
                    mapView.panBy(x - lastX, y - lastY);
                    if (mapView.panListener != null)
                        mapView.panListener.postPointerMove(lastX, lastY, x, y);
                    lastX = x;
                    lastY = y;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (pinching && event.getPointerCount() == 2)
                endPinch();
            break;
        case MotionEvent.ACTION_UP:
            if (pinching) {
                pinching = false;
            } else if (moved) {
                if (mapView.panListener != null)
                    mapView.panListener.prePointerUp(downX, downY, event.getX(), event.getY());
                if (mapView.panListener != null)
                    mapView.panListener.postPointerUp(downX, downY, event.getX(), event.getY());
            } else {
                // Every tap goes to onSingleTap here, so a double tap arrives as two single taps,
                // unlike the ArcGIS listener, which has an onDoubleTap that zooms in.
                onSingleTap(event);
            }
            break;
        }
        return true;
    }

    private void trackPinch(MotionEvent event) {
        pinchX1 = event.getX(0);
        pinchY1 = event.getY(0);
        pinchX2 = event.getX(1);
        pinchY2 = event.getY(1);
    }

    private double distance() {
        return Math.hypot(pinchX2 - pinchX1, pinchY2 - pinchY1);
    }

    /**
     * Zooms by the ratio of the finger distance now to the one at the start, about the midpoint.
     */
    private void endPinch() {
        double factor = pinchStart > 0 ? distance() / pinchStart : 1;
        float fx = (pinchX1 + pinchX2) / 2, fy = (pinchY1 + pinchY2) / 2;
        double change = distance() - pinchStart;
        if (mapView.pinchListener != null)
            mapView.pinchListener.prePointersUp(pinchX1, pinchY1, pinchX2, pinchY2, change);
        if (mapView.zoomListener != null)
            mapView.zoomListener.preAction(fx, fy, factor);
        // This stub zooms once, when one of the two fingers lifts, unlike the ArcGIS
        // MapOnTouchListener, which scales the map while the fingers move.
        mapView.zoomBy(fx, fy, factor);
        if (mapView.zoomListener != null)
            mapView.zoomListener.postAction(fx, fy, factor);
        if (mapView.pinchListener != null)
            mapView.pinchListener.postPointersUp(pinchX1, pinchY1, pinchX2, pinchY2, change);
    }
}
