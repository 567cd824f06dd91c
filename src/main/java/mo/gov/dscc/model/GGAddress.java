/*
 * Represents a street address with a multilingual name, a street id and a door-number range, and
 * converts it to and from a compact JSON object. The nested adapter maps the keys cname, sname,
 * ename and pname to the four language values of the GGString (Tc, Sc, En, Pt), plus streetId and
 * doorRng. toJsonString uses the shared Gson from JSONUtil, so this adapter shapes the output only
 * if that Gson has it registered.
 */
package mo.gov.dscc.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.util.JSONUtil;

public class GGAddress {

    /**
     * Factory that fills all three fields in one call.
     */
    public static GGAddress create(int streetId, String doorRange, GGString address) {
        GGAddress ret = new GGAddress();
        ret.setAddress(address);
        ret.setStreetId(streetId);
        ret.setDoorRange(doorRange);
        return ret;
    }

    GGString address;
    String   doorRange;

    int      streetId;

    public GGString getAddress() {
        return address;
    }

    public String getDoorRange() {
        return doorRange;
    }

    public int getStreetId() {
        return streetId;
    }

    public void setAddress(GGString address) {
        this.address = address;
    }

    public void setDoorRange(String doorRange) {
        this.doorRange = doorRange;
    }

    public void setStreetId(int streetId) {
        this.streetId = streetId;
    }

    public String toJsonString() {
        Gson gson = JSONUtil.getGson();
        return gson.toJson(this);
    }

    public static class JsonAdapter implements JsonDeserializer<GGAddress>, JsonSerializer<GGAddress> {

        @Override
        public GGAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object element, such as a JSON array or string, yields null instead of an
            // exception.
            GGAddress ret = null;

            // Stop if invalid
            if (!json.isJsonObject())
                return ret;

            // Parse
            ret = new GGAddress();
            // The GGString is created before the loop so each language key can set its value on
            // it; an object with no name keys still yields a non-null address whose language
            // values are unset.
            ret.setAddress(new GGString());
            Set<Map.Entry<String, JsonElement>> entries = json.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if ("cname".equals(key)) {
                    ret.getAddress().setValueTc(JSONUtil.getString(value));
                } else if ("sname".equals(key)) {
                    ret.getAddress().setValueSc(JSONUtil.getString(value));
                } else if ("ename".equals(key)) {
                    ret.getAddress().setValueEn(JSONUtil.getString(value));
                } else if ("pname".equals(key)) {
                    ret.getAddress().setValuePt(JSONUtil.getString(value));
                } else if ("streetId".equals(key)) {
                    // A missing streetId key leaves the int at 0, and an unreadable value also
                    // falls back to 0.
                    ret.setStreetId(JSONUtil.getInt(value, 0));
                } else if ("doorRng".equals(key)) {
                    ret.setDoorRange(JSONUtil.getString(value));
                }
            }
            return ret;
        }

        @Override
        public JsonElement serialize(GGAddress src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();
            // Null language values and a null door range are left out of the object instead of
            // being written as JSON null.
            if (src.getAddress() != null) {
                if (src.getAddress().getValueTc() != null)
                    ret.addProperty("cname", src.getAddress().getValueTc());
                if (src.getAddress().getValueSc() != null)
                    ret.addProperty("sname", src.getAddress().getValueSc());
                if (src.getAddress().getValueEn() != null)
                    ret.addProperty("ename", src.getAddress().getValueEn());
                if (src.getAddress().getValuePt() != null)
                    ret.addProperty("pname", src.getAddress().getValuePt());
            }
            // streetId is always written, so an address built without one serializes with
            // "streetId": 0.
            ret.addProperty("streetId", src.getStreetId());
            if (src.getDoorRange() != null)
                ret.addProperty("doorRng", src.getDoorRange());

            return ret;
        }

    }
}
