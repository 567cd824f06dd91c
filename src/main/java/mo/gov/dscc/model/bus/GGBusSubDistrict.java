/*
 * Groups bus stops under one sub-district, keeping them both as a list and in an int-keyed sparse
 * array, plus an optional list of search results. The parent district is held only through a weak
 * reference, so a sub-district never keeps its district alive, and lookups fall back to 0 or the
 * sub-district's own name once it is gone. A static GGNearby instance, whose constructor is
 * private, serves as one shared extra sub-district.
 */
package mo.gov.dscc.model.bus;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mo.gov.dscc.model.GGString;

public class GGBusSubDistrict {

	public static final GGNearby nearby = new GGNearby();
	
	WeakReference<GGBusDistrict> districtRef;
	int subDistrictId;
	GGString name;
	final SparseArray<GGBusStop> stopDict = new SparseArray<>();
	final List<GGBusStop> stops = new ArrayList<>();
	List<GGBusStop> searchResults;
	
	/**
	 * Yields null without a name, the plain name when the district or its name is missing, and
	 * otherwise "district → sub-district", with " → " used when separator is null.
	 */
	public GGString getDescription(String separator) {
		GGString ret = null;
		if (this.name == null) {
			ret = null;
		}
		else {
			GGBusDistrict dist = getDistrict();
			if (dist == null || dist.name == null) {
				ret = this.name;
			}
			else {
				separator = separator == null ? " → " : separator;
				ret = dist.name.appendSuffix(separator).appendSuffix(this.name);
			}
		}
		return ret;
	}
	
	public GGBusDistrict getDistrict() {
		return this.districtRef == null ? null : this.districtRef.get();
	}
	
	public int getDistrictId() {
		GGBusDistrict dist = getDistrict();
		return dist == null ? 0 : dist.districtId;
	}
	
	public GGString getName() {
		return name;
	}
	
	public List<GGBusStop> getSearchResults() {
		return searchResults;
	}
	
	public SparseArray<GGBusStop> getStopDict() {
		return this.stopDict;
	}
	
	public List<GGBusStop> getStops() {
		return this.stops;
	}
	
	public int getSubDistrictId() {
		return subDistrictId;
	}
	
	public void setDistrict(GGBusDistrict dist) {
		if (dist == null) {
			this.districtRef = null;
		}
		else {
			this.districtRef = new WeakReference<>(dist);
		}
	}
	
	public void setName(GGString name) {
		this.name = name;
	}
	
	public void setSearchResults(List<GGBusStop> searchResults) {
		this.searchResults = searchResults;
	}
	
	public void setSubDistrictId(int subDistrictId) {
		this.subDistrictId = subDistrictId;
	}
	
	public void sort() {
		if (this.stops != null) {
			Collections.sort(this.stops, new Comparator<GGBusStop>() {
				@Override
				public int compare(GGBusStop bs1, GGBusStop bs2) {
					// Orders by alias, putting stops with a null alias first: a null alias against
					// "A" gives -1. Two references to the same string, or two nulls, compare as
					// equal without calling compareTo.
					return bs1.alias == bs2.alias ? 0 : bs1.alias != null && bs2.alias != null ? bs1.alias.compareTo(bs2.alias) : bs1.alias == null ? -1 : 1;
				}
			});
		}
	}

	public static class GGNearby extends GGBusSubDistrict {
		private GGNearby() {}
	}
}
