/*
 * Represents a bus stop on a route, extending GGPin so it can be shown on a map. It holds
 * sequence, stop id, fare and label fields read from gson JSON or map data. It links to a
 * GGBusStop and a GGBusRouteDirection, which supply its point, callout title, direction and route
 * id. The JSON create and createList skip elements that are not objects. The map-based createList
 * and update read the same three keys with their own defaults. getSymbol draws a bus stop pin
 * labelled with pinLabel.
 */
package mo.gov.dscc.model.bus;

import android.graphics.Color;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.CompositeSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.MapUtil;

public class GGBusRouteStop extends GGPin {

    GGBusRouteDirection busRouteDirection;
    GGBusStop busStop;
    /**
     * Only setDirection writes this field; getDirection reads busRouteDirection instead.
     */
    String direction;
    double fare;
    String pinLabel;
    /**
     * getRid returns this field, while getRouteId derives the id from busRouteDirection's route.
     */
    int rid;
    int seq;
    /**
     * Filled by both update methods, but getSid returns busStop's sid instead, or 0 when busStop
     * is null.
     */
    int sid;

    /**
     * Returns null for a null element or one that is not an object, so createList can skip it.
     */
    public static GGBusRouteStop create(JsonElement value) {
        GGBusRouteStop ret;
        if (value != null && value.isJsonObject()) {
            ret = new GGBusRouteStop();
            ret.update(value);
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns null unless value is an array. Elements that are not objects are dropped, so [
     * {...}, 5, {...} ] gives two stops.
     */
    public static List<GGBusRouteStop> createList(JsonElement value) {
        List<GGBusRouteStop> ret = null;
        if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array != null) {
                ret = new ArrayList<>();
                Iterator<JsonElement> itr = array.iterator();
                while (itr.hasNext()) {
                    JsonElement elem = itr.next();
                    GGBusRouteStop stop = GGBusRouteStop.create(elem);
                    if (stop != null) {
                        ret.add(stop);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Unlike the JSON version, this keeps every entry. A null map becomes a stop with default
     * fields, because update returns early.
     */
    public static List<GGBusRouteStop> createList(List<Map<String, Object>> list) {
        List<GGBusRouteStop> ret;
        if (list == null) {
            ret = null;
        } else {
            ret = new ArrayList<>();
            for (Map<String,Object> dict : list) {
                GGBusRouteStop stop = new GGBusRouteStop();
                stop.update(dict);
                ret.add(stop);
            }
        }
        return ret;
    }

    public GGBusRouteDirection getBusRouteDirection() { return busRouteDirection; }
    public GGBusStop getBusStop() { return busStop; }

    @Override
    public GGString getCalloutTitle() {
        return getCalloutTitle(true);
    }

    public GGString getCalloutTitle(boolean includeDistrictAndSubDistrict) {
        // Null when no busStop is linked; otherwise GGBusStop builds the title.
        return busStop == null ? null : busStop.getCalloutTitle(includeDistrictAndSubDistrict);
    }

    public String getDirection() {
        return busRouteDirection == null ? null : busRouteDirection.direction;
    }

    public double getFare() { return fare; }

    /**
     * Built only from linked objects. Route 3, direction "A" and stop 120 give "Bus/3/A/120"; with
     * no direction link and no busStop it gives "Bus/0/null/0".
     */
    public String getFeatureKey() {
        return "Bus/" + getRouteId() + "/" + getDirection() + "/" + getSid();
    }

    public String getPinLabel() { return pinLabel; }

    @Override
    public Point getPoint() {
        return busStop == null ? null : busStop.getPoint();
    }

    public int getRid() { return rid; }

    /**
     * Gives 0 when either busRouteDirection or its route is missing.
     */
    public int getRouteId() {
        int rid = 0;
        if (busRouteDirection != null) {
            GGBusRoute route = busRouteDirection.getRoute();
            if (route != null) {
                rid = route.rid;
            }
        }
        return rid;
    }

    public int getSeq() { return seq; }
    public int getSid() { return busStop == null ? 0 : busStop.sid; }

    @Override
    public Symbol getSymbol() {
        PinSymbol icon = PinSymbol.getSymbol(R.drawable.ic_pin_bus_stop, Config.MapPinBusIconSizeDip);

        // Unlike GGBusRouteResultStep, the label comes from pinLabel, which only setPinLabel
        // assigns.
        TextSymbol text = new TextSymbol(15, this.pinLabel, Color.WHITE);
        text.setHorizontalAlignment(TextSymbol.HorizontalAlignment.CENTER);
        text.setOffsetY(10.0f);

        CompositeSymbol ret = new CompositeSymbol();
        ret.add(icon);
        ret.add(text);

        return ret;
    }

    public void setBusRouteDirection(GGBusRouteDirection busRouteDirection) {
        this.busRouteDirection = busRouteDirection;
    }

    public void setBusStop(GGBusStop stop) { this.busStop = stop; }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setFare(double fare) { this.fare = fare; }

    public void setPinLabel(String pinLabel) { this.pinLabel = pinLabel; }

    public void setRid(int rid) { this.rid = rid; }

    public void setSeq(int seq) { this.seq = seq; }

    public void setSid(int sid) { this.sid = sid; }

    /**
     * Reads only seq, sid and fare, passing fallbacks of 0 and 0.0, and ignores other keys. A key
     * that is absent leaves its field unchanged, unlike the map-based update.
     */
    public void update(JsonElement json) {
        if (json != null && json.isJsonObject()) {
            Set<Map.Entry<String, JsonElement>> entrySet = json.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if ("seq".equals(key)) {
                    this.seq = JSONUtil.getInt(value, 0);
                } else if ("sid".equals(key)) {
                    this.sid = JSONUtil.getInt(value, 0);
                } else if ("fare".equals(key)) {
                    this.fare = JSONUtil.getDouble(value, 0.0);
                }
            }
        }
    }

    /**
     * Absent keys fall back to seq 1, sid 0 and fare 0.0, so every call with a non-null map
     * overwrites all three fields. A null map leaves them untouched.
     */
    public void update(Map<String, Object> dict) {

        if (dict == null)
            return;

        this.seq = MapUtil.getInt(dict, "seq", 1, null);
        this.sid = MapUtil.getInt(dict, "sid", 0, null);
        this.fare = MapUtil.getDouble(dict, "fare", 0.0, null);
    }
}
