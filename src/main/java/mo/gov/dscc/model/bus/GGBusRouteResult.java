/*
 * Builds bus trip results from parsed map data. create turns each map into a result through
 * update, which parses the legs with GGBusRouteResultRoute.create, adds up their fares and joins
 * their route numbers into a description. getJourney then flattens the steps of all legs into one
 * numbered list of pin copies. A stop repeated back to back is merged, and a get-off followed by a
 * get-on at the same stop is marked as a change. The routeStore passed to create is handed down to
 * each leg to resolve its stops and route.
 */
package mo.gov.dscc.model.bus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.util.MapUtil;

public class GGBusRouteResult {

    double fare;
    String routeDesc;
    List<GGBusRouteResultRoute> routes;
    int stopCount;

    /**
     * Returns null, not an empty list, when dicts is null; an empty input gives an empty list.
     * Each map is parsed by a fresh result's update, in input order.
     */
    public static List<GGBusRouteResult> create(List<Map<String, Object>> dicts, GGBusRouteStore routeStore) {
        List<GGBusRouteResult> ret;
        if (dicts == null) {
            ret = null;
        } else {
            ret = new ArrayList<>();
            for (Map<String,Object> dict : dicts) {
                GGBusRouteResult rr = new GGBusRouteResult();
                rr.update(dict, routeStore);
                ret.add(rr);
            }
        }
        return ret;
    }

    public double getFare() { return fare; }
    /**
     * Builds a new list of copies on every call, so restyling or renumbering a pin leaves the
     * legs' own steps unchanged.
     */
    public List<GGBusRouteResultStep> getJourney() {
        List<GGBusRouteResultStep> pins = new ArrayList<>();
        
        // Get end points of each leg
        Set<Integer> endPoints = new HashSet<>();
        if (routes != null) {
            for (GGBusRouteResultRoute route : routes) {
                GGBusRouteResultStep start = (route.steps != null && route.steps.size() > 0)
                    ? route.steps.get(0) : null;
                GGBusRouteResultStep step = (route.steps != null && route.steps.size() > 0)
                    ? route.steps.get(route.steps.size() - 1) : null;
                if (start != null) {
                    endPoints.add(start.sid);
                }
                if (step != null) {
                    endPoints.add(step.sid);
                }
            }
        }

        // Consecutive duplicate stops are merged; a get-off followed by a get-on at the same stop becomes a change
        GGBusRouteResultStep lastStep = null;
        if (routes != null) {
            for (GGBusRouteResultRoute route : routes) {
                if (route.steps != null) {
                    for (int i = 0; i < route.steps.size(); i++) {
                        GGBusRouteResultStep step = route.steps.get(i);
                        // lastStep carries over from one leg to the next, so a leg that ends at
                        // stop 5 with GetOff followed by a leg that starts at stop 5 with GetOn
                        // keeps a single pin, and that pin's style becomes Change. A repeated stop
                        // without that style pair is simply dropped, and the first pin keeps its
                        // style.
                        if (lastStep != null && step.sid == lastStep.sid) {
                            if (pins.size() > 0
                                && lastStep.symbolStyle == GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.GetOff
                                && step.symbolStyle == GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.GetOn) {
                                GGBusRouteResultStep lastPin = pins.get(pins.size() - 1);
                                lastPin.symbolStyle = GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Change;
                            }
                        } else {
                            GGBusRouteResultStep pin = step.copy();
                            pins.add(pin);
                        }
                        // Updated even for merged steps, so in a run of three steps at the same
                        // stop each step is compared with the one just before it.
                        lastStep = step;
                    }
                }
            }
        }

        // Update step index
        int i = 1;
        // Renumbering after the merge gives the pins 1..n with no gaps, replacing the per-leg step
        // numbers that were copied in.
        for (GGBusRouteResultStep pin : pins) {
            pin.step = i++;
        }

        return pins;
    }

    public String getRouteDesc() { return routeDesc; }
    public List<GGBusRouteResultRoute> getRoutes() { return routes; }
    public int getStopCount() { return stopCount; }

    public void setFare(double fare) { this.fare = fare; }
    public void setRouteDesc(String routeDesc) { this.routeDesc = routeDesc; }
    public void setRoutes(List<GGBusRouteResultRoute> routes) { this.routes = routes; }
    public void setStopCount(int stopCount) { this.stopCount = stopCount; }

    /**
     * Overwrites every field from dict. A missing "routes" leaves routes null, fare 0.0 and
     * routeDesc empty, and stopCount defaults to 0. Example: legs with fares 6.0 and 4.0 and route
     * numbers "3" and "25" give fare 10.0 and routeDesc "3 > 25".
     */
    public void update(Map<String, Object> dict, GGBusRouteStore routeStore) {
        this.routes = GGBusRouteResultRoute.create(MapUtil.getList(dict, "routes", null), routeStore);
        this.stopCount = MapUtil.getInt(dict, "stopCount", 0, null);

        double fare = 0.0;
        ArrayList<String> rnoSeries = new ArrayList<>();
        if (this.routes != null) {
            for (GGBusRouteResultRoute r : this.routes) {
                fare += r.fare;
                rnoSeries.add(r.rno);
            }
        }
        this.fare = fare;
        this.routeDesc = TextUtils.join(" > ", rnoSeries);
    }

}
