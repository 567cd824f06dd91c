/*
 * Groups bus sub-districts under one district. Each sub-district is created lazily the first time
 * a stop or id refers to it, then kept both in an id-keyed SparseArray for lookup and in a list
 * for ordered iteration. Stops are filed into their sub-district the same way, deduplicated by
 * stop id. Callers fill the structure through the getSubDistrict methods and then call sort, which
 * orders sub-districts by id and has each one order its own contents.
 */
package mo.gov.dscc.model.bus;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mo.gov.dscc.model.GGString;

public class GGBusDistrict {
    int districtId;
    GGString name;
    List<GGBusSubDistrict> searchResults;

    /**
     * Index keyed by sub-district id, kept in step with subDistricts so that lookups and iteration
     * see the same objects.
     */
    final SparseArray<GGBusSubDistrict> subDistrictDict = new SparseArray<GGBusSubDistrict>();
    final List<GGBusSubDistrict> subDistricts = new ArrayList<GGBusSubDistrict>();

    public int getDistrictId() {
        return districtId;
    }

    public GGString getName() {
        return name;
    }

    public List<GGBusSubDistrict> getSearchResults() {
        return searchResults;
    }

    /**
     * Returns null for a null stop. Otherwise it finds or creates the stop's sub-district and adds
     * the stop only if its sid is not already there, so filing the same stop twice leaves one
     * entry.
     */
    public GGBusSubDistrict getSubDistrict(GGBusStop stop) {
        GGBusSubDistrict ret;

        if (stop == null) {
            ret = null;
        }
        else {
            ret = getSubDistrict(stop.subDistId, stop.subDistName);
            if (ret.stopDict.get(stop.sid) == null) {
                ret.stopDict.put(stop.sid, stop);
                ret.stops.add(stop);
            }
        }

        return ret;
    }

    /**
     * Get-or-create: an id that already exists returns the stored object and ignores the name
     * argument, so the first name seen for an id is the one kept.
     */
    public GGBusSubDistrict getSubDistrict(int subDistrictId, GGString name) {
        GGBusSubDistrict ret = this.subDistrictDict.get(subDistrictId);
        if (ret == null) {
            ret = new GGBusSubDistrict();
            ret.name = name;
            ret.subDistrictId = subDistrictId;
            this.subDistrictDict.put(ret.subDistrictId, ret);
            this.subDistricts.add(ret);
            ret.setDistrict(this);
        }
        return ret;
    }

    public List<GGBusSubDistrict> getSubDistricts() {
        return this.subDistricts;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public void setName(GGString name) {
        this.name = name;
    }

    public void setSearchResults(List<GGBusSubDistrict> searchResults) {
        this.searchResults = searchResults;
    }

    /**
     * Sorts ascending by id; comparing with < and > rather than subtracting cannot overflow for
     * extreme ids.
     */
    public void sort() {
        if (subDistricts != null) {
            Collections.sort(subDistricts, new Comparator<GGBusSubDistrict>() {

                @Override
                public int compare(GGBusSubDistrict sd1, GGBusSubDistrict sd2) {
                    return (
                            (sd1.subDistrictId < sd2.subDistrictId) ? -1 :
                            (sd1.subDistrictId > sd2.subDistrictId) ? 1 :
                            0 );
                }

            });
            for (GGBusSubDistrict sd : subDistricts) {
                sd.sort();
            }
        }
    }
}
