/*
 * Bus route model made of a route number, a multilingual name and a list of directions. It is
 * filled either from a Gson JsonElement (through create or update, which the nested deserializer
 * also uses) or from a plain map. Each direction is built with the route's rid. Routes sort by
 * route number and then by name. Lookups scan the direction list either for a direction code or
 * for the direction on which two stops follow each other.
 */
package mo.gov.dscc.model.bus;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.model.GGString;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.StringUtil;

public class GGBusRoute implements Comparable<GGBusRoute> {
    List<GGBusRouteDirection> directions;
    GGString name;
    int rid;
    String rno;
    int seq;

    /**
     * Returns null for null or non-object JSON, so the Gson adapter yields null for such entries
     * rather than an empty route.
     */
    public static GGBusRoute create(JsonElement json) {
        GGBusRoute ret;

        if (json == null || !json.isJsonObject()) {
            ret = null;
        }
        else {
            ret = new GGBusRoute();
            ret.update(json);
        }

        return ret;
    }

    /**
     * Creates the list on first use, because directions stays null until JSON, a map or this
     * method supplies one.
     */
    public void addDirection(GGBusRouteDirection dir) {
        if (this.directions == null) {
            this.directions = new ArrayList<GGBusRouteDirection>();
        }
        this.directions.add(dir);
    }

    @Override
    public int compareTo(GGBusRoute another) {
        // When route numbers tie, the name decides, so routes that share a number still have a
        // fixed order.
        int ret = StringUtil.compare(this.rno, another.rno, false, false);
        if (ret == 0) {
            ret = StringUtil.compare(this.name, another.name, false, false);
        }
        return ret;
    }

    /**
     * Returns the first direction whose code equals dir exactly. Returns null when there are no
     * directions, when dir is null, or when nothing matches.
     */
    public GGBusRouteDirection getDirection(String dir) {
        if (this.directions != null && dir != null) {
            for (GGBusRouteDirection rd : this.directions) {
                if (dir.equals(rd.direction)) {
                    return rd;
                }
            }
        }
        return null;
    }

    public List<GGBusRouteDirection> getDirections() {
        return this.directions;
    }

    public GGString getName() {
        return this.name;
    }

    public int getRid() {
        return this.rid;
    }

    public String getRno() {
        return this.rno;
    }

    /**
     * Returns the first direction, in list order, on which sid1 is directly followed by sid2,
     * including the wrap from the last stop to the first on a circular direction; returns null
     * when no direction matches.
     */
    public GGBusRouteDirection getRouteDirectionForStop(int sid1, int sid2) {
        if (this.directions != null) {
            for (GGBusRouteDirection dir : this.directions) {
                if (dir.areBusStopsConsecutive(sid1, sid2)) {
                    return dir;
                }
            }
        }
        return null;
    }

    public int getSeq() {
        return this.seq;
    }

    public void setDirections(List<GGBusRouteDirection> directions) {
        this.directions = directions;
    }

    public void setName(GGString name) {
        this.name = name;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public void setRno(String rno) {
        this.rno = rno;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Entries are applied in the object's iteration order and unlisted keys are ignored, so any
     * field absent from the JSON keeps its current value.
     */
    public void update(JsonElement json) {
        if (json != null && json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();

                if ("rid".equals(key)) {
                    this.rid = JSONUtil.getInt(value, 0);
                }
                else if ("rno".equals(key)) {
                    this.rno = JSONUtil.getString(value);
                }
                else if ("name_tc".equals(key)) {
                    // The name is created lazily so that each language key fills one shared
                    // GGString, whatever order the keys arrive in.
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
                else if ("directions".equals(key) && value.isJsonArray()) {
                    // rid is read straight from the object rather than taken from this.rid,
                    // because "directions" may be iterated before "rid" is applied. For example,
                    // {"directions":[...],"rid":12} still gives every direction rid 12. When the
                    // key is absent, the current rid is used.
                    JsonElement ridValue = json.getAsJsonObject().get("rid");
                    this.directions = GGBusRouteDirection.createList(value, ridValue != null ? JSONUtil.getInt(ridValue, 0) : this.rid);
                }
            }
        }
    }

    /**
     * Unlike the JSON update, this replaces every field, so missing keys reset the fields to their
     * defaults. Directions are built with the rid just read from the map.
     */
    public void update(Map<String, Object> dict) {
        if (dict != null) {
            this.rid = MapUtil.getInt(dict, "rid", 0, null);
            this.rno = MapUtil.getString(dict, "rno", null);
            this.name = GGString.createFromMap(dict, "name_tc", "name_sc", "name_en", "name_pt");
            this.directions = GGBusRouteDirection.createList(MapUtil.getList(dict, "directions", null), this.rid);
        }
    }

    /**
     * Gson deserializer that sends parsing through create, so JSON route objects get the same
     * key-by-key update as direct calls.
     */
    public static class JsonAdapter implements JsonDeserializer<GGBusRoute> {

        @Override
        public GGBusRoute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return GGBusRoute.create(json);
        }

    }

}
