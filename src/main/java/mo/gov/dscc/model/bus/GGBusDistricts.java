/*
 * Top-level index of bus districts built up from stops. getSubDistrict(stop) finds or creates the
 * stop's district and delegates to that district to file the stop in its sub-district. It then
 * also records the sub-district in a flat id-keyed index that spans all districts. The flat index
 * only holds sub-districts reached through getSubDistrict(stop), so getSubDistrict(int) returns
 * null for ids not yet seen that way. sort orders districts by id, orders the flat list by
 * district id then sub-district id, and then has each district sort its own contents.
 */
package mo.gov.dscc.model.bus;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mo.gov.dscc.model.GGString;

public class GGBusDistricts {
    SparseArray<GGBusDistrict> districtDict = new SparseArray<GGBusDistrict>();
    List<GGBusDistrict> districts = new ArrayList<GGBusDistrict>();
    SparseArray<GGBusSubDistrict> subDistrictDict = new SparseArray<GGBusSubDistrict>();
    List<GGBusSubDistrict> subDistricts = new ArrayList<GGBusSubDistrict>();

    List<GGBusSubDistrict> searchResults;

    public GGBusDistrict getDistrict(GGBusStop stop) {
        return (stop == null ? null : getDistrict(stop.distId, stop.distName));
    }

    /**
     * Get-or-create by district id; the name is used only when the district is first created, so a
     * later call with a different name keeps the original.
     */
    public GGBusDistrict getDistrict(int distId, GGString name) {
        GGBusDistrict ret = this.districtDict.get(distId);
        if (ret == null) {
            ret = new GGBusDistrict();
            ret.districtId = distId;
            ret.name = name;
            this.districtDict.put(distId, ret);
            this.districts.add(ret);
        }
        return ret;
    }

    public List<GGBusDistrict> getDistricts() {
        return this.districts;
    }

    /**
     * A null stop makes getDistrict return null, so this returns null without touching either
     * index.
     */
    public GGBusSubDistrict getSubDistrict(GGBusStop stop) {
        GGBusSubDistrict sd;

        GGBusDistrict dist = getDistrict(stop);
        if (dist == null) {
            sd = null;
        }
        else {
            sd = dist.getSubDistrict(stop);
            if (sd == null) {
                sd = null;
            }
            else {
                // Points the sub-district back at its district whenever the link is unset, has
                // been cleared by the collector, or names another district. The link is weak, so
                // it does not keep the district alive; this object's districts list does that.
                if (sd.districtRef == null || sd.districtRef.get() != dist) {
                    sd.districtRef = new WeakReference<GGBusDistrict>(dist);
                }
                // The identity check keeps the flat list free of repeats when further stops of an
                // already indexed sub-district arrive. A different object with the same id
                // replaces the index entry, but the list then holds both.
                if (this.subDistrictDict.get(sd.subDistrictId) != sd) {
                    this.subDistrictDict.put(sd.subDistrictId, sd);
                    this.subDistricts.add(sd);
                }
            }
        }

        return sd;
    }

    public GGBusSubDistrict getSubDistrict(int subDistId) {
        return this.subDistrictDict.get(subDistId);
    }

    public List<GGBusSubDistrict> getSubDistricts() {
        return this.subDistricts;
    }

    public void sort() {
        Collections.sort(districts, new Comparator<GGBusDistrict>() {

            @Override
            public int compare(GGBusDistrict d1, GGBusDistrict d2) {
                return (
                        (d1.districtId < d2.districtId) ? -1 :
                        (d1.districtId > d2.districtId) ? 1 :
                        0 );
            }

        });
        // Sorts by district first and by sub-district id second, so the flat list groups
        // sub-districts by district; for example, (district 2, sub 5) sorts after (district 1, sub
        // 9).
        Collections.sort(subDistricts, new Comparator<GGBusSubDistrict>() {

            @Override
            public int compare(GGBusSubDistrict sd1, GGBusSubDistrict sd2) {
                return (
                        (sd1.getDistrictId() < sd2.getDistrictId()) ? -1 :
                        (sd1.getDistrictId() > sd2.getDistrictId()) ? 1 :
                        (sd1.subDistrictId < sd2.subDistrictId) ? -1 :
                        (sd1.subDistrictId > sd2.subDistrictId) ? 1 :
                        0 );
            }

        });
        for (GGBusDistrict d : districts) {
            d.sort();
        }
    }
}
