/*
 * Helpers for bus display on the map: static lookups from a stop marker style to icon and pin
 * drawables, a pin symbol with the route number printed on it, and instance methods bound to one
 * MapActivity. AddBusRouteTask adds the graphics built by BusRouteRenderThread to the bus route
 * layer, and 250 ms later busRouteRecalculate resizes every line to the current zoom.
 * showBusInterface and showBusInterfaceTop open the bus route tabs after optionally choosing the
 * starting tab.
 */
package mo.gov.dscc.screens.map;

import android.content.Intent;
import android.graphics.Color;

import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.symbology.CompositeSymbol;
import com.esri.arcgisruntime.symbology.LineSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.TextSymbol;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.R;
import mo.gov.dscc.model.bus.GGBusRouteResultStep;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.screens.bus.BusRouteTabActivity;
import mo.gov.dscc.screens.bus.BusStates;
import mo.gov.dscc.util.ThreadUtil;

public class GGBusModule {

    private MapActivity activity;

    GGBusModule(MapActivity activity) {
        this.activity = activity;
    }

    /**
     * A null style falls back to the plain bus icon; Change has no icon of its own and also gets
     * the plain bus icon through default.
     */
    public static int getIconResourceId(
            GGBusRouteResultStep.GGBusStopMarkerSymbolStyle type) {
        if (type == null) return R.drawable.ic_step_bus;
        switch (type) {
            case GetOn:
                return R.drawable.ic_step_get_on;
            case GetOff:
                return R.drawable.ic_step_get_off;
            case Walk:
                return R.drawable.ic_step_walk;
            default:
                return R.drawable.ic_step_bus;
        }

    }

    /**
     * Unlike the icon lookup, Change maps to its own pin; null and unlisted styles give the plain
     * bus stop pin.
     */
    public static int getPinResourceId(
            GGBusRouteResultStep.GGBusStopMarkerSymbolStyle type) {
        if (type == null) return R.drawable.ic_pin_bus_stop;
        switch (type) {
            case GetOn:
                return R.drawable.ic_pin_bus_stop_get_on;
            case GetOff:
                return R.drawable.ic_pin_bus_stop_get_off;
            case Change:
                return R.drawable.ic_pin_bus_stop_change;
            case Walk:
                return R.drawable.ic_pin_bus_stop_walk;
            default:
                return R.drawable.ic_pin_bus_stop;
        }

    }

    /**
     * Layers the pin (size 36) under a centred white label of size 15 holding the route number,
     * offset 10 on the Y axis. A null or empty route number gives the pin alone inside the
     * composite.
     */
    public static Symbol makeSymbol(GGBusRouteResultStep.GGBusStopMarkerSymbolStyle type, String routeNo) {
        List<Symbol> layers = new ArrayList<Symbol>();
        Symbol symbol = PinSymbol.getSymbol(getPinResourceId(type), 36);
        layers.add(symbol);

        if (routeNo != null && routeNo.length() > 0) {
            TextSymbol textSymbol = new TextSymbol(15f, routeNo, Color.WHITE, TextSymbol.HorizontalAlignment.CENTER, TextSymbol.VerticalAlignment.MIDDLE);
            textSymbol.setHorizontalAlignment(TextSymbol.HorizontalAlignment.CENTER);
            textSymbol.setOffsetY(10f);
            layers.add(textSymbol);
        }
        CompositeSymbol composite = new CompositeSymbol(layers);
        return composite;
    }

    static class AddBusRouteTask implements Runnable {
        private MapActivity activity;
        List<Graphic> listGraphics;

        public AddBusRouteTask(MapActivity activity,
                               List<Graphic> listGraphics) {
            this.activity = activity;
            this.listGraphics = listGraphics;
        }

        @Override
        public void run() {
            // Runs on the UI thread; the width recalculation is deferred by 250 ms and goes
            // through activity.bus rather than this task.
            activity.busRouteLayer.getGraphics().addAll(listGraphics);
            {
                activity.mapView.invalidate();
                ThreadUtil.postOnMainThreadDelayed(() -> activity.bus.busRouteRecalculate(), 250);
            }
        }

    }


    /**
     * Applies the same width formula as BusRouteRenderThread (density over resolution, capped at
     * 20) to every graphic in the layer. Graphics whose symbol is not a LineSymbol fail the cast
     * and are skipped.
     */
    void busRouteRecalculate() {
        if (activity.busRouteLayer == null) return;
        ListenableList<Graphic> listGraphics = activity.busRouteLayer.getGraphics();
        float zoom = (float) (activity.getResources().getDisplayMetrics().density / activity.mapView
                .getResolution());
        if (zoom > 20) zoom = 20;

        for (Graphic g1 : listGraphics) {

            try {
                LineSymbol symbol = (LineSymbol) g1
                        .getSymbol();
                symbol.setWidth(zoom);
                g1.setSymbol(symbol);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The tab choice is written to the shared BusStates.current before the activity starts, so the
     * new screen can read it; null keeps the current tab.
     */
    void showBusInterface(BusStates.Tab initialTab) {
        if (initialTab != null) BusStates.current.setCurrentTab(initialTab);
        Intent intent = new Intent(activity, BusRouteTabActivity.class);
        activity.startActivity(intent);
    }

    void showBusInterfaceTop(BusStates.Tab initialTab) {
        if (initialTab != null) BusStates.current.setCurrentTab(initialTab);
        Intent intent = new Intent(activity, BusRouteTabActivity.class);
        // Same as showBusInterface, but passes the toTop extra as true to BusRouteTabActivity.
        intent.putExtra("toTop", true);
        activity.startActivity(intent);
    }

}
