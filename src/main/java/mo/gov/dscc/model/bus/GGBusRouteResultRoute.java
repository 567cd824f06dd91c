/*
 * Parses one leg of a bus trip from map data into an ordered list of steps: an optional start
 * stop, the ridden stops from "routine", and an optional end stop. update tags the first and last
 * ridden stops as get-on and get-off, and marks start and end as walk or bus from their walk flag.
 * It drops a start or end that repeats the neighbouring ridden stop, numbers the steps from 1, and
 * takes the leg fare from the first step that has one. The GGBusRouteStore supplies the bus stop
 * and route objects.
 */
package mo.gov.dscc.model.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.util.MapUtil;

public class GGBusRouteResultRoute {

    double fare;
    int rid;
    String rno;
    GGBusRoute route;
    List<GGBusRouteResultStep> steps;

    /**
     * Same null handling as GGBusRouteResult.create. A null map in the list gives a leg with
     * default fields, because update returns early.
     */
    public static List<GGBusRouteResultRoute> create(List<Map<String, Object>> dicts, GGBusRouteStore routeStore) {
        List<GGBusRouteResultRoute> ret;
        if (dicts == null) {
            ret = null;
        } else {
            ret = new ArrayList<>();
            for (Map<String,Object> dict : dicts) {
                GGBusRouteResultRoute rr = new GGBusRouteResultRoute();
                rr.update(dict, routeStore);
                ret.add(rr);
            }
        }
        return ret;
    }

    public double getFare() { return fare; }
    public int getRid() { return rid; }
    public String getRno() { return rno; }
    public GGBusRoute getRoute() { return route; }
    public List<GGBusRouteResultStep> getSteps() { return steps; }

    public void setFare(double fare) { this.fare = fare; }
    public void setRid(int rid) { this.rid = rid; }
    public void setRno(String rno) { this.rno = rno; }
    public void setRoute(GGBusRoute route) { this.route = route; }
    public void setSteps(List<GGBusRouteResultStep> steps) { this.steps = steps; }

    /**
     * routeStore must not be null when dict is non-null, because getRoute is called on it on every
     * such path.
     */
    public void update(Map<String, Object> dict, GGBusRouteStore routeStore) {
        if (dict == null)
            return;

        this.rid = MapUtil.getInt(dict, "rid", 0, null);
        this.rno = MapUtil.getString(dict, "rno", null);

        List<GGBusRouteResultStep> steps;

        Map<String, Object> startDict = MapUtil.getMap(dict, "start", null);
        GGBusRouteResultStep start = null;
        if (startDict != null) {
            start = new GGBusRouteResultStep();
            start.update(startDict, routeStore);
            start.isStartStop = true;
            start.symbolStyle = start.walk
                ? GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Walk
                : GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Bus;
        }

        GGBusRouteResultStep routineStart = null;
        GGBusRouteResultStep routineEnd = null;
        // createSteps parses without a store, so the loop below fills in each ridden stop's
        // busStop from routeStore.
        List<GGBusRouteResultStep> routine = GGBusRouteResultStep.createSteps(MapUtil.getList(dict, "routine", null));
        if (routine != null && routine.size() > 0) {
            for (GGBusRouteStop step : routine) {
                step.busStop = routeStore.getBusStop(step.sid);
            }
            // With only one ridden stop, routineStart and routineEnd are the same object, and its
            // style ends up GetOff because that assignment runs second.
            routineStart = routine.get(0);
            routineStart.symbolStyle = GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.GetOn;
            routineEnd = routine.get(routine.size() - 1);
            routineEnd.symbolStyle = GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.GetOff;
        }

        Map<String, Object> endDict = MapUtil.getMap(dict, "end", null);
        GGBusRouteResultStep end = null;
        if (endDict != null) {
            end = new GGBusRouteResultStep();
            end.update(endDict, routeStore);
            end.isEndStop = true;
            end.symbolStyle = end.walk
                ? GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Walk
                : GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Bus;
        }

        // In case start and end equals to routineStart and routineEnd, then ignore them
        if (routineStart != null && start != null && routineStart.sid == start.sid)
            start = null;
        if (routineEnd != null && end != null && routineEnd.sid == end.sid)
            end = null;

        // Order is start, ridden stops, end. Example: a walking start at sid 10, routine sids 10,
        // 11, 12 and an end at sid 15. The start is dropped because it matches 10, giving 10
        // GetOn, 11, 12 GetOff, 15, numbered 1 to 4.
        steps = new ArrayList<>();
        if (start != null)
            steps.add(start);
        if (routine != null)
            steps.addAll(routine);
        if (end != null)
            steps.add(end);

        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).step = i + 1; // 1-index
        }

        this.steps = steps;

        // The route is looked up by route number, not by rid.
        this.route = routeStore.getRoute(rno);

        // The leg fare is the first positive step fare, not a sum, and it stays 0.0 if no step has
        // a positive fare. Example: step fares 0, 6.0, 6.0 give 6.0.
        double fare = 0.0;
        for (GGBusRouteResultStep step : steps) {
            if (step.fare > 0) {
                fare = step.fare;
                break;
            }
        }
        this.fare = fare;
    }
}
