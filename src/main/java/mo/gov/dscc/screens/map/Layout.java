/*
 * Positions the map screen's buttons, bars and map view by rewriting RelativeLayout rules on views
 * held by MapActivity. Three mode flags live here: setLayout changes them, and onActivityCreated
 * lays out the initial state, both through update. update combines the flags with the current GPS
 * and DGPS state and re-anchors each view that exists, so the screen reflects those inputs only as
 * they were at the last call. Bars leave the screen by being anchored beyond the top or bottom
 * layout guide.
 */
package mo.gov.dscc.screens.map;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import mo.gov.dscc.R;
import mo.gov.dscc.Settings;

public class Layout {
    private MapActivity activity;

    Layout(MapActivity activity) {
        this.activity = activity;
    }

    public void onActivityCreated() {
        update();
    }

    boolean fullScreen = false;
    boolean measurementMode = false;
    boolean routingMode = false;

    /**
     * A null argument leaves its flag as it is, so setLayout(null, true, null) turns measurement
     * on, keeps the other two modes, and then relayouts.
     */
    void setLayout(Boolean fullScreen, Boolean measurementMode, Boolean routingMode) {
        if (fullScreen != null) {
            this.fullScreen = fullScreen.booleanValue();
        }
        if (measurementMode != null) {
            this.measurementMode = measurementMode.booleanValue();
        }
        if (routingMode != null) {
            this.routingMode = routingMode.booleanValue();
        }
        update();
    }

    void update() {
        // Density converts dp to pixels for the scale margin, so at 2.0 the 8 dp margin becomes 16
        // px.
        float x = activity.getResources().getDisplayMetrics().density;
        View routingTopView = activity.route.topView;
        View routingBottomView = activity.route.bottomView;
        if (activity.compassButton != null) {
            LayoutParams params = (LayoutParams) activity.compassButton.getLayoutParams();
            params.addRule(RelativeLayout.BELOW,
                    routingMode ? routingTopView.getId() : R.id.measurementTopBar);
            activity.compassButton.setLayoutParams(params);
        }
        if (activity.fullScreenButton != null) {
            activity.fullScreenButton.setImageResource(
                    fullScreen ?
                            R.drawable.ic_min_screen :
                            R.drawable.ic_max_screen);
            // In routing mode this button is GONE and takes no space, and the GPS button then
            // hangs below the routing top bar instead.
            activity.fullScreenButton.setVisibility(routingMode ? View.GONE : View.VISIBLE);
        }
        if (activity.gpsButton != null) {
            LayoutParams params = (LayoutParams) activity.gpsButton.getLayoutParams();
            params.addRule(RelativeLayout.BELOW,
                    routingMode ? routingTopView.getId() : R.id.fullScreenButton);
            activity.gpsButton.setLayoutParams(params);
        }
        // the DGPS button is only shown while GPS is running; the traffic direction button sits below it then
        int tdButtonID = R.id.gpsButton;
        // dgpsOn is true only when both GPS and DGPS are started.
        boolean dgpsOn;
        boolean gpsStarted = activity.gps.isStarted();
        if (gpsStarted == false) {
            tdButtonID = R.id.gpsButton;
            dgpsOn = false;
        } else {
            tdButtonID = R.id.dgpsButton;
            dgpsOn = activity.dgps.isStarted();
        }
        if (activity.dgpsButton != null) {
            activity.dgpsButton.setImageResource(
                    dgpsOn ?
                            R.drawable.ic_dgps_on :
                            R.drawable.ic_dgps_off);
            // The DGPS button shows only while GPS runs, which matches the anchor chosen for the
            // traffic direction button.
            activity.dgpsButton.setVisibility(gpsStarted ? View.VISIBLE : View.GONE);
        }
        if (activity.tdButton != null) {
            boolean on = Settings.isTrafficDirectionMapEnabled();
            activity.tdButton.setImageResource(on ?
                    R.drawable.traffic_direction_on :
                    R.drawable.traffic_direction_off);
            LayoutParams params = (LayoutParams) activity.tdButton.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, tdButtonID);
            activity.tdButton.setLayoutParams(params);
        }

        if (activity.scaleView != null) {
            // The first match wins: measurement, then routing, then the tool bar when not full
            // screen, else the bottom guide. With measurement and routing both on, the scale sits
            // above measurementBottomBar.
            LayoutParams params = (LayoutParams) activity.scaleView.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE,
                    measurementMode ?
                            R.id.measurementBottomBar :
                            routingMode ?
                                    routingBottomView.getId() :
                                    !fullScreen ? R.id.mainToolBar : R.id.bottomLayoutGuide);
            params.bottomMargin = (int) (8.0f * x);
            activity.scaleView.setLayoutParams(params);
        }
        // the main tool bar is moved below the bottom guide (off screen) when not needed
        if (activity.mainToolBar.view != null) {
            LayoutParams params = (LayoutParams) activity.mainToolBar.view.getLayoutParams();
            // Both rules are rewritten on each call so a mode can switch back. 0 clears a rule and
            // -1 is RelativeLayout.TRUE, so a shown bar aligns to the parent bottom and a hidden
            // one only hangs below the guide.
            boolean hidden = measurementMode || fullScreen || routingMode;
            params.addRule(RelativeLayout.BELOW, hidden ? R.id.bottomLayoutGuide : 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, hidden ? 0 : -1);
            activity.mainToolBar.view.setLayoutParams(params);
        }
        if (routingTopView != null) {
            // While routing, the top bar sits just below the top guide; otherwise it sits above
            // the guide and out of view, and the bottom bar mirrors this at the bottom guide. The
            // opposite rule is cleared each time so the two never combine.
            LayoutParams params = (LayoutParams) routingTopView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW,
                    routingMode ? R.id.topLayoutGuide : 0);
            params.addRule(RelativeLayout.ABOVE,
                    routingMode ? 0 : R.id.topLayoutGuide);
            routingTopView.setLayoutParams(params);
        }
        if (routingBottomView != null) {
            LayoutParams params = (LayoutParams) routingBottomView.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE,
                    routingMode ? R.id.bottomLayoutGuide : 0);
            params.addRule(RelativeLayout.BELOW,
                    routingMode ? 0 : R.id.bottomLayoutGuide);
            routingBottomView.setLayoutParams(params);
        }
        if (activity.mapView != null) {
            // The map fills the space between the routing bars while routing, and between the two
            // guides otherwise.
            LayoutParams params = (LayoutParams) activity.mapView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW,
                    routingMode ? routingTopView.getId() : R.id.topLayoutGuide);
            params.addRule(RelativeLayout.ABOVE,
                    routingMode ? routingBottomView.getId() : R.id.bottomLayoutGuide);
            activity.mapView.setLayoutParams(params);
        }
    }

}
