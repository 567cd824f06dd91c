/*
 * Represents a stop within a bus trip result. It extends GGBusRouteStop with its position in the
 * trip, start and end flags, a walk flag and a marker style. The style picks both the list icon
 * and the map pin drawable, and getSymbol draws that pin with the step number over it. Steps come
 * from createSteps, or from the store-aware update that also fills busStop. copy duplicates a step
 * so journey pins can be restyled without touching the source steps.
 */
package mo.gov.dscc.model.bus;

import android.graphics.Color;

import com.esri.core.symbol.CompositeSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.util.MapUtil;

public class GGBusRouteResultStep extends GGBusRouteStop {

    /**
     * GGBusRouteResult.getJourney assigns Change; GGBusRouteResultRoute.update assigns GetOn,
     * GetOff, Walk and Bus.
     */
    public enum GGBusStopMarkerSymbolStyle {
        Bus,
        Change,
        GetOff,
        GetOn,
        Walk
    }

    boolean isEndStop;
    boolean isStartStop;
    int step;
    boolean walk;
    /**
     * Defaults to Bus, so a step that is never given a style is drawn as a plain bus stop.
     */
    GGBusStopMarkerSymbolStyle symbolStyle = GGBusStopMarkerSymbolStyle.Bus;

    /**
     * Calls the single-argument update inherited from GGBusRouteStop, so only seq, sid and fare
     * are read. walk is not read, and busStop stays null until the caller fills it. A null list
     * gives null.
     */
    public static List<GGBusRouteResultStep> createSteps(List<Map<String, Object>> list) {
        List<GGBusRouteResultStep> ret;
        if (list == null) {
            ret = null;
        } else {
            ret = new ArrayList<>();
            for (Map<String,Object> dict : list) {
                GGBusRouteResultStep stop = new GGBusRouteResultStep();
                stop.update(dict);
                ret.add(stop);
            }
        }
        return ret;
    }

    /**
     * busStop and busRouteDirection are shared with the original rather than duplicated, so only
     * the scalar fields and the style are independent.
     */
    public GGBusRouteResultStep copy() {
        GGBusRouteResultStep ret = new GGBusRouteResultStep();
        ret.seq = this.seq;
        ret.rid= this.rid;
        ret.direction = this.direction;
        ret.sid = this.sid;
        ret.fare = this.fare;
        ret.busStop = this.busStop;
        ret.busRouteDirection = this.busRouteDirection;
        ret.step = this.step;
        ret.isStartStop = this.isStartStop;
        ret.isEndStop = this.isEndStop;
        ret.walk = this.walk;
        ret.symbolStyle = this.symbolStyle;
        return ret;
    }

    /**
     * Change has no case here, so like Bus and a null style it gets the default bus icon.
     */
    public int getIconResourceId() {
        int resourceId = R.drawable.ic_step_bus;
        if (symbolStyle != null) {
            switch (symbolStyle) {
                case GetOff:
                    resourceId = R.drawable.ic_step_get_off;
                    break;
                case GetOn:
                    resourceId = R.drawable.ic_step_get_on;
                    break;
                case Walk:
                    resourceId = R.drawable.ic_step_walk;
                    break;
            }
        }
        return resourceId;
    }

    /**
     * Every style except Bus has its own pin, including Change; Bus and a null style get the
     * default pin.
     */
    private int getPinResourceId() {
        int resourceId = R.drawable.ic_pin_bus_stop;
        if (symbolStyle != null) {
            switch (symbolStyle) {
                case Change:
                    resourceId = R.drawable.ic_pin_bus_stop_change;
                    break;
                case GetOff:
                    resourceId = R.drawable.ic_pin_bus_stop_get_off;
                    break;
                case GetOn:
                    resourceId = R.drawable.ic_pin_bus_stop_get_on;
                    break;
                case Walk:
                    resourceId = R.drawable.ic_pin_bus_stop_walk;
                    break;
            }
        }
        return resourceId;
    }

    public int getStep() { return step; }

    @Override
    public Symbol getSymbol() {
        PinSymbol icon = PinSymbol.getSymbol(getPinResourceId(), Config.MapPinBusIconSizeDip);

        // The label is the step number, so the numbering assigned in getJourney or in the leg's
        // update is what shows on the map.
        TextSymbol text = new TextSymbol(15, step + "", Color.WHITE);
        text.setHorizontalAlignment(TextSymbol.HorizontalAlignment.CENTER);
        text.setOffsetY(10.0f);

        CompositeSymbol ret = new CompositeSymbol();
        ret.add(icon);
        ret.add(text);

        return ret;
    }

    public GGBusStopMarkerSymbolStyle getSymbolStyle() {
        return symbolStyle;
    }

    public boolean isEndStop() { return isEndStop; }
    public boolean isStartStop() { return isStartStop; }
    public boolean isWalk() { return walk; }

    public void setEndStop(boolean isEndStop) { this.isEndStop = isEndStop; }
    public void setStartStop(boolean isStartStop) { this.isStartStop = isStartStop; }

    public void setStep(int step) { this.step = step; }

    public void setSymbolStyle(GGBusStopMarkerSymbolStyle symbolStyle) {
        this.symbolStyle = symbolStyle;
    }

    public void setWalk(boolean walk) { this.walk = walk; }

    /**
     * Accepts either a wrapper map with the stop fields nested under "stop" or a flat map. walk is
     * always read from the outer map. With a null store, busStop is left as it was.
     */
    public void update(Map<String, Object> dict, GGBusRouteStore routeStore) {

        Map<String,Object> stopDict = MapUtil.getMap(dict, "stop", null);
        if (stopDict == null) {
            stopDict = dict;
        }
        super.update(stopDict);

        this.walk = MapUtil.getBoolean(dict, "walk", false, null);

        if (routeStore != null) {
            this.busStop = routeStore.getBusStop(this.sid);
        }
    }

}
