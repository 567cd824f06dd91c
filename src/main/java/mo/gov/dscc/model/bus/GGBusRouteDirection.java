/*
 * Models one direction of a bus route: its code, validity dates, service text, multilingual name
 * and remarks, and ordered list of route stops. Instances are built from JSON or map data through
 * create, createList and update, each carrying the owning route's rid. The route object itself is
 * attached later through setRoute and held weakly, so getRoute, compareTo, getDescription and the
 * keyword filter each handle a missing route. A direction coded "C" is circular, which lets stop
 * adjacency wrap from the last stop to the first. updatePinLabels derives map pin labels from stop
 * sequence numbers, and the static filter ranks directions against a search keyword.
 */
package mo.gov.dscc.model.bus;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mo.gov.dscc.Config;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.KeywordFilter;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.StringUtil;

public class GGBusRouteDirection implements Comparable<GGBusRouteDirection> {
    /**
     * Direction code. "C" marks a circular direction, and the code also forms the bus.routeDir.*
     * string key and half of the filter key.
     */
    String direction;
    Date effectiveDateFrom;
    Date effectiveDateTo;
    String serviceTime;
    String frequency;
    double journey;
    GGString name;
    GGString remarks;
    List<GGBusRouteStop> stops;
    int rid;
    /**
     * Weak back link to the owning route; it stays null until setRoute is called.
     */
    WeakReference<GGBusRoute> routeRef;

    /**
     * Requires non-null json, since isJsonObject is called on it directly; non-objects give null.
     * rid is assigned here because the JSON update never reads a "rid" key.
     */
    public static GGBusRouteDirection create(JsonElement json, int rid) {
        GGBusRouteDirection ret;

        if (!json.isJsonObject()) {
            ret = null;
        }
        else {
            ret = new GGBusRouteDirection();
            ret.rid = rid;
            ret.update(json);
        }

        return ret;
    }

    /**
     * Requires a non-null value. A non-array gives null rather than an empty list. Array elements
     * that are not JSON objects are skipped, so the result can be shorter than the array.
     */
    public static List<GGBusRouteDirection> createList(JsonElement value, int rid) {
        List<GGBusRouteDirection> ret = null;

        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array != null) {
                List<GGBusRouteDirection> dirs = new ArrayList<GGBusRouteDirection>();
                for (Iterator<JsonElement> itr = array.iterator(); itr.hasNext(); ) {
                    JsonElement elem = itr.next();
                    GGBusRouteDirection dir = GGBusRouteDirection.create(elem, rid);
                    if (dir != null) {
                        dir.rid = rid;
                        dirs.add(dir);
                    }
                }
                ret = dirs;
            }
        }

        return ret;
    }

    /**
     * Map variant: a null list gives null, and every map yields one direction, with none skipped.
     */
    public static List<GGBusRouteDirection> createList(List<Map<String, Object>> dicts, int rid) {
        List<GGBusRouteDirection> ret = null;

        if (dicts != null) {
            ret = new ArrayList<GGBusRouteDirection>();
            for (Map<String, Object> dict : dicts) {
                GGBusRouteDirection dir = new GGBusRouteDirection();
                dir.rid = rid;
                dir.update(dict);
                ret.add(dir);
            }
        }

        return ret;
    }

    public void addStop(GGBusRouteStop brs) {
        if (this.stops == null) {
            this.stops = new ArrayList<GGBusRouteStop>();
        }
        this.stops.add(brs);
    }

    /**
     * Only the first stop with sid1 is examined; the method returns there, true only if the very
     * next stop has sid2. For example, with stops [10, 20, 30], (20, 30) is true and (30, 10) is
     * true only when the direction is circular.
     */
    public boolean areBusStopsConsecutive(int sid1, int sid2) {
        if (this.stops == null) {
            return false;
        }
        for (int i = 0; i < this.stops.size(); i++) {
            GGBusRouteStop stop = this.stops.get(i);
            if (stop.sid == sid1) {
                GGBusRouteStop nextStop =
                        (i + 1 < this.stops.size() ? this.stops.get(i + 1) : null);
                if (nextStop == null &&
                        this.isCircular() && this.stops.size() > 0) {
                    nextStop = this.stops.get(0);
                }
                return (nextStop != null && nextStop.sid == sid2);
            }
        }
        return false;
    }

    /**
     * Directions without a reachable route sort before those with one. When both lack a route,
     * this step ties and the order falls through to direction code and then name.
     */
    @Override
    public int compareTo(GGBusRouteDirection another) {
        GGBusRoute r1 = this.getRoute();
        GGBusRoute r2 = another.getRoute();
        int ret;

        if (r1 == null && r2 != null) {
            ret = -1;
        }
        else if (r1 != null && r2 == null) {
            ret = 1;
        }
        else {
            ret = (r1 == null ? 0 : r1.compareTo(r2));

            if (ret == 0) {
                ret = StringUtil.compare(this.direction, another.direction, false, false);

                if (ret == 0) {
                    ret = StringUtil.compare(this.name, another.name, false, false);
                }
            }
        }

        return ret;
    }

    /**
     * Prefixes the name with the route number and a space (route "33" gives "33 " + name) while
     * the route is reachable. Otherwise it returns the bare name, or null when there is no name.
     */
    public GGString getDescription() {
        GGString ret = this.name;
        GGBusRoute route;

        if (ret != null && (route = this.getRoute()) != null) {
            ret = ret.appendPrefix(route.rno + " ");
        }

        return ret;
    }

    public String getDirection() {
        return this.direction;
    }

    /**
     * Looks up a localized label keyed by the code, such as "bus.routeDir.C"; when Strings has no
     * entry, the raw code is returned instead.
     */
    public String getDirectionDescription() {
        String ret = Strings.getString("bus.routeDir." + this.direction);
        if (ret == null) {
            ret = this.direction;
        }
        return ret;
    }

    public Date getEffectiveDateFrom() {
        return this.effectiveDateFrom;
    }

    public Date getEffectiveDateTo() {
        return this.effectiveDateTo;
    }

    public String getFrequency() {
        return this.frequency;
    }

    public double getJourney() {
        return this.journey;
    }

    public GGString getName() {
        return this.name;
    }

    public GGString getRemarks() {
        return this.remarks;
    }

    public int getRid() {
        return this.rid;
    }

    public GGBusRoute getRoute() {
        return (this.routeRef == null ? null : this.routeRef.get());
    }

    public String getServiceTime() {
        return this.serviceTime;
    }

    public List<GGBusRouteStop> getStops() {
        return this.stops;
    }

    public boolean hasBusStop(int sid) {
        if (this.stops != null) {
            for (GGBusRouteStop stop : this.stops) {
                if (stop.sid == sid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The comparison is exact, so only an uppercase "C" counts as circular.
     */
    public boolean isCircular() {
        return "C".equals(this.direction);
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setEffectiveDateFrom(Date effectiveDateFrom) {
        this.effectiveDateFrom = effectiveDateFrom;
    }

    public void setEffectiveDateTo(Date effectiveDateTo) {
        this.effectiveDateTo = effectiveDateTo;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setJourney(double journey) {
        this.journey = journey;
    }

    public void setName(GGString name) {
        this.name = name;
    }

    public void setRemarks(GGString remarks) {
        this.remarks = remarks;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    /**
     * Null clears the link. A non-null route is held weakly, so the direction does not keep its
     * route alive, and getRoute can later return null.
     */
    public void setRoute(GGBusRoute r) {
        if (r == null) {
            this.routeRef = null;
        }
        else {
            this.routeRef = new WeakReference<GGBusRoute>(r);
        }
    }

    public void setServiceTime(String serviceTime) {
        this.serviceTime = serviceTime;
    }

    public void setStops(List<GGBusRouteStop> stops) {
        this.stops = stops;
    }

    /**
     * Keys are applied one at a time, so fields missing from the JSON keep their old values; null
     * or non-object JSON changes nothing.
     */
    public void update(JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();

            if ("direction".equals(key)) {
                this.direction = JSONUtil.getString(value);
            }
            else if ("name_tc".equals(key)) {
                if (this.name == null) {
                    this.name = new GGString();
                }
                this.name.setValueTc(JSONUtil.getString(value));
            }
            else if ("name_sc".equals(key)) {
                if (this.name == null) {
                    this.name = new GGString();
                }
                this.name.setValueSc(JSONUtil.getString(value));
            }
            else if ("name_en".equals(key)) {
                if (this.name == null) {
                    this.name = new GGString();
                }
                this.name.setValueEn(JSONUtil.getString(value));
            }
            else if ("name_pt".equals(key)) {
                if (this.name == null) {
                    this.name = new GGString();
                }
                this.name.setValuePt(JSONUtil.getString(value));
            }
            else if ("effectiveDateFrom".equals(key)) {
                this.effectiveDateFrom = JSONUtil.getDate(value, Config.getTimezone());
            }
            else if ("effectiveDateTo".equals(key)) {
                this.effectiveDateTo = JSONUtil.getDate(value, Config.getTimezone());
            }
            else if ("serviceTime".equals(key)) {
                this.serviceTime = JSONUtil.getString(value);
            }
            else if ("frequency".equals(key)) {
                this.frequency = JSONUtil.getString(value);
            }
            else if ("journey".equals(key)) {
                this.journey = JSONUtil.getDouble(value, 0.0);
            }
            else if ("remarks_tc".equals(key)) {
                if (this.remarks == null) {
                    this.remarks = new GGString();
                }
                this.remarks.setValueTc(JSONUtil.getString(value));
            }
            else if ("remarks_sc".equals(key)) {
                if (this.remarks == null) {
                    this.remarks = new GGString();
                }
                this.remarks.setValueSc(JSONUtil.getString(value));
            }
            else if ("remarks_en".equals(key)) {
                if (this.remarks == null) {
                    this.remarks = new GGString();
                }
                this.remarks.setValueEn(JSONUtil.getString(value));
            }
            else if ("remarks_pt".equals(key)) {
                if (this.remarks == null) {
                    this.remarks = new GGString();
                }
                this.remarks.setValuePt(JSONUtil.getString(value));
            }
            else if ("stops".equals(key) && value.isJsonArray()) {
                this.stops = GGBusRouteStop.createList(value);
            }
        }

        // This runs after the loop because "stops" may come before "direction" in the object;
        // copying afterwards gives every stop the final code.
        if (this.stops != null) {
            for (GGBusRouteStop stop : this.stops) {
                stop.direction = this.direction;
            }
        }
    }

    /**
     * Replaces every field, resetting absent ones to null or 0.0. Unlike the JSON path, it does
     * not copy the direction code onto the stops.
     */
    public void update(Map<String, Object> dict) {
        TimeZone timezone = Config.getTimezone();

        this.direction = MapUtil.getString(dict, "direction", null);
        this.name = GGString.createFromMap(dict, "name_tc", "name_sc", "name_en", "name_pt");
        this.effectiveDateFrom = MapUtil.getDate(dict, timezone, "effectiveDateFrom", null);
        this.effectiveDateTo = MapUtil.getDate(dict, timezone, "effectiveDateTo", null);
        this.serviceTime = MapUtil.getString(dict, "serviceTime", null);
        this.frequency = MapUtil.getString(dict, "frequency", null);
        this.journey = MapUtil.getDouble(dict, "journey", 0.0, null);
        this.remarks = GGString.createFromMap(dict, "remarks_tc", "remarks_sc", "remarks_en", "remarks_pt");
        this.stops = GGBusRouteStop.createList(MapUtil.getList(dict, "stops", null));
    }

    /**
     * Each stop's label lists the seq of every stop in this direction that shares its sid, in list
     * order. For example, sid 7 at seq 1 and seq 9 gives both stops "1, 9", while a stop visited
     * once shows only its own seq. An empty or missing stop list leaves nothing to label.
     */
    public void updatePinLabels() {
        if (this.stops == null || this.stops.size() == 0) {
            return;
        }
        // Grouping pass first, so that the second pass can label each stop with all visits to the
        // same sid.
        SparseArray<ArrayList<GGBusRouteStop>> sidToStopsMap = new SparseArray<ArrayList<GGBusRouteStop>>();
        for (GGBusRouteStop stop : this.stops) {
            ArrayList<GGBusRouteStop> stopList = sidToStopsMap.get(stop.sid);
            if (stopList == null) {
                stopList = new ArrayList<GGBusRouteStop>();
                sidToStopsMap.put(stop.sid, stopList);
            }
            stopList.add(stop);
        }
        for (GGBusRouteStop stop : this.stops) {
            ArrayList<GGBusRouteStop> sameSidStops = sidToStopsMap.get(stop.sid);

            ArrayList<String> labels = new ArrayList<String>();
            for (GGBusRouteStop s : sameSidStops) {
                labels.add(String.valueOf(s.seq));
            }

            String label = TextUtils.join(", ", labels);
            stop.setPinLabel(label);
        }
    }

    public static class JsonAdapter implements JsonDeserializer<GGFeature> {

        @Override
        public GGFeature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return null;
        }

    }

    /**
     * Search filter over directions: ordering reuses compareTo, and the key joins rid and
     * direction code, as in "12/C".
     */
    public static final KeywordFilter<GGBusRouteDirection, String> filter =
            new KeywordFilter<GGBusRouteDirection, String>() {

        @Override
        public int compare(GGBusRouteDirection obj1, GGBusRouteDirection obj2) {
            return obj1.compareTo(obj2);
        }

        @Override
        public String getKey(GGBusRouteDirection obj) {
            return obj.getRid() + "/" + obj.getDirection();
        }

        // Returns 1 when the route number equals the keyword, 2 when the route name contains it,
        // and 3 when the route number merely contains it. These checks run only when the route is
        // reachable and has a number, and a name match is checked before a partial number match.
        @Override
        public int getRank(GGBusRouteDirection dir, int oldRank, String keyword) {
            GGBusRoute route = dir.getRoute();

            if (route != null) {
                String rno = route.getRno();
                if (rno != null) {
                    if (StringUtil.equals(rno, keyword, true, true)) {
                        return 1;
                    }
                    else if (route.getName() != null && route.getName().contains(keyword, true, true)) {
                        return 2;
                    }
                    else if (StringUtil.contains(rno, keyword, true, true)) {
                        return 3;
                    }
                }
            }
            // Reached when there is no route, no route number, or no route-level match. A keyword
            // found in the direction's name value also ranks 2; otherwise the caller's oldRank is
            // kept unchanged.
            if (dir.getName() != null &&
                        StringUtil.contains(dir.getName().getValue(), keyword, true, true)) {
                return 2;
            }
            else {
                return oldRank;
            }
        }

    };
}
