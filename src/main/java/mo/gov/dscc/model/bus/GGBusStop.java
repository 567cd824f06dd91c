/*
 * Models one bus stop as a map pin filled from JSON, either through create and update or through
 * the Gson JsonAdapter, which simply calls create. update merges only the keys it finds into the
 * current fields, and a change of photo URL drops the old cached image asset. getPhotoAsset lazily
 * builds a cached download for the photo and registers the stop as its observer, so a finished
 * download is broadcast as BusStopImageDidDownloadNotification. The shared filter ranks stops
 * against a search keyword by alias and name and sorts them by sid.
 */
package mo.gov.dscc.model.bus;

import android.text.TextUtils;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.Symbol;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.KeywordFilter;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UrlAsset;

public class GGBusStop extends GGPin implements Comparable<GGBusStop>, UrlAsset.UrlAssetDataObserver {
	
	public static final String BusStopImageDidDownloadNotification = "BusStopImageDidDownloadNotification";
	
	/**
	 * Keyword filter shared by all stops: ties and ordering fall back to compareTo, and the key
	 * identifying a stop is its sid.
	 */
	public static final KeywordFilter<GGBusStop, Integer> filter = new KeywordFilter<GGBusStop, Integer>() {
		@Override
		public int compare(GGBusStop obj1, GGBusStop obj2) {
			return obj1.compareTo(obj2);
		}
		@Override
		public Integer getKey(GGBusStop obj) {
			return obj.getSid();
		}
		@Override
		public int getRank(GGBusStop obj, int rankOfLastItem, String keyword) {
			if (StringUtil.equals(obj.getAlias(), keyword, true, true)) {
				return 1;
			}
			else if (obj.getName() != null && obj.getName().contains(keyword, true, true)) {
				return 2;
			}
			else if (StringUtil.contains(obj.getAlias(), keyword, true, true)) {
				return 3;
			}
			return rankOfLastItem;
		}
	};
	
	/**
	 * Returns null for a null or non-object element rather than throwing, so the Gson adapter
	 * yields null for such entries.
	 */
	public static GGBusStop create(JsonElement json) {
		GGBusStop ret = null;
		if (json != null && json.isJsonObject()) {
			ret = new GGBusStop();
			ret.update(json);
		}
		return ret;
	}
	
	double x;
	double y;
	int sid;
	GGString name;
	String alias;
	int distId;
	GGString distName;
	int subDistId;
	GGString subDistName;
	URL photo;
	UrlAsset photoAsset;
	
	@Override
	public int compareTo(GGBusStop another) {
		// Uses explicit comparisons instead of subtracting the sids, so extreme values cannot
		// overflow; sid 3 against 7 gives -1.
		return this.sid < another.sid ? -1 : this.sid > another.sid ? 1 : 0;
	}
	
	public String getAlias() {
		return alias;
	}

	@Override
	public GGString getCalloutTitle() {
		return getCalloutTitle(true);
	}
	
	/**
	 * Builds "alias - name" when an alias is set, otherwise just the name. With
	 * showFullDescription and both district names present, "district → sub-district" goes on a
	 * line above it. Returns null when there is no name, whatever the other fields hold.
	 */
	public GGString getCalloutTitle(boolean showFullDescription) {
		if (this.name == null) {
			return null;
		}
		GGString ret = TextUtils.isEmpty(this.alias) ? this.name : this.name.appendPrefix(this.alias + " - ");
		// Prefix with "district → sub-district" on its own line
		if (showFullDescription && this.distName != null && this.subDistName != null) {
			ret = this.distName.appendSuffix(" \u2192 ").appendSuffix(this.subDistName).appendSuffix("\n").appendSuffix(ret);
		}
		return ret;
	}
	
	/**
	 * Same text as the callout title but without the district line.
	 */
	public GGString getDescription() {
		return getCalloutTitle(false);
	}
	
	public int getDistId() {
		return distId;
	}
	
	public GGString getDistName() {
		return distName;
	}
	
	public String getFeatureKey() {
		// For sid 42 this yields "Bus/42".
		return "Bus/" + this.sid;
	}
	
	public GGString getName() {
		return name;
	}
	
	public URL getPhoto() {
		return photo;
	}
	
	/**
	 * Created only on the first call with a photo set, and cached until setPhoto changes the URL.
	 * The file is named after the sid inside a "BusStops" folder of the app cache directory, so
	 * stops with the same sid share one file.
	 */
	public UrlAsset getPhotoAsset() {
		if (this.photo != null && this.photoAsset == null) {
			File dir = GeoGuide.getContext().getCacheDir();
			dir = new File(dir, "BusStops");
			dir.mkdirs();
			File file = new File(dir, "image-"+this.sid);
			UrlAsset a = new UrlAsset(null, this.photo, file, null);
			a.addDataObserver(this, true, false);
			this.photoAsset = a;
		}
		return this.photoAsset;
	}

	@Override
	public Point getPoint() {
		return new Point(x, y);
	}
	
	public int getSid() {
		return sid;
	}

	public int getSubDistId() {
		return subDistId;
	}

	public GGString getSubDistName() {
		return subDistName;
	}

	public GGString getSubDistrictDescription(String separator) {
		GGString ret;
		if (this.distName == null) {
			ret = this.subDistName;
		}
		else if (this.subDistName == null) {
			ret = this.subDistName;
		}
		else {
			separator = separator == null ? " → " : separator;
			ret = this.distName.appendSuffix(separator).appendSuffix(this.subDistName);
		}
		return ret;
	}

	@Override
	public Symbol getSymbol() {
		return PinSymbol.getSymbol(R.drawable.ic_pin_bus_stop_icon, Config.MapPinBusIconSizeDip);
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setDistId(int distId) {
		this.distId = distId;
	}
	
	public void setDistName(GGString distName) {
		this.distName = distName;
	}
	
	public void setName(GGString name) {
		this.name = name;
	}
	
	public void setPhoto(URL photo) {
		// Compares the text of the URLs, so equal addresses count as unchanged without relying on
		// URL.equals, which can look up host names.
		boolean isEqual = this.photo == photo || (this.photo != null && photo != null && TextUtils.equals(this.photo.toString(), photo.toString()));
		this.photo = photo;
		// On a real change the old download is cancelled and unobserved, so a late result for the
		// previous URL is never posted for this stop.
		if (!isEqual && this.photoAsset != null) {
			this.photoAsset.cancelDownload();
			this.photoAsset.removeDataObserver(this);
			this.photoAsset = null;
		}
	}
	
	public void setSid(int sid) {
		this.sid = sid;
	}
	
	public void setSubDistId(int subDistId) {
		this.subDistId = subDistId;
	}
	
	public void setSubDistName(GGString subDistName) {
		this.subDistName = subDistName;
	}
	
	public void setX(double x) {
		this.x = x;
	}
	
	public void setY(double y) {
		this.y = y;
	}
	
	/**
	 * Keys not present in the JSON leave their fields untouched and unknown keys are ignored, so
	 * repeated calls merge partial data.
	 */
	public void update(JsonElement json) {
		if (json != null && json.isJsonObject()) {
			JsonObject obj = json.getAsJsonObject();
			Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
			for(Map.Entry<String, JsonElement> entry : set) {
				String key = entry.getKey();
				JsonElement value = entry.getValue();
				if ("x".equals(key)) {
					this.x = JSONUtil.getDouble(value, 0.0);
				}
				else if ("y".equals(key)) {
					this.y = JSONUtil.getDouble(value, 0.0);
				}
				else if ("sid".equals(key)) {
					this.sid = JSONUtil.getInt(value, 0);
				}
				else if ("name_tc".equals(key)) {
					// The localized string is created on first use and then filled one language at
					// a time, so separate name_* keys add up to one GGString.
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
				else if ("alias".equals(key)) {
					this.alias = JSONUtil.getString(value);
				}
				else if ("distId".equals(key)) {
					this.distId = JSONUtil.getInt(value, 0);
				}
				else if ("distName_tc".equals(key)) {
					if (this.distName == null) {
						this.distName = new GGString();
					}
					this.distName.setValueTc(JSONUtil.getString(value));
				}
				else if ("distName_sc".equals(key)) {
					if (this.distName == null) {
						this.distName = new GGString();
					}
					this.distName.setValueSc(JSONUtil.getString(value));
				}
				else if ("distName_en".equals(key)) {
					if (this.distName == null) {
						this.distName = new GGString();
					}
					this.distName.setValueEn(JSONUtil.getString(value));
				}
				else if ("distName_pt".equals(key)) {
					if (this.distName == null) {
						this.distName = new GGString();
					}
					this.distName.setValuePt(JSONUtil.getString(value));
				}
				else if ("subDistId".equals(key)) {
					this.subDistId = JSONUtil.getInt(value, 0);
				}
				else if ("subDistName_tc".equals(key)) {
					if (this.subDistName == null) {
						this.subDistName = new GGString();
					}
					this.subDistName.setValueTc(JSONUtil.getString(value));
				}
				else if ("subDistName_sc".equals(key)) {
					if (this.subDistName == null) {
						this.subDistName = new GGString();
					}
					this.subDistName.setValueSc(JSONUtil.getString(value));
				}
				else if ("subDistName_en".equals(key)) {
					if (this.subDistName == null) {
						this.subDistName = new GGString();
					}
					this.subDistName.setValueEn(JSONUtil.getString(value));
				}
				else if ("subDistName_pt".equals(key)) {
					if (this.subDistName == null) {
						this.subDistName = new GGString();
					}
					this.subDistName.setValuePt(JSONUtil.getString(value));
				}
				else if ("photo".equals(key)) {
					String str = JSONUtil.getString(value);
					// Routed through setPhoto rather than assigned, so a changed URL also discards
					// the existing photo asset.
					setPhoto(TypeUtil.toUrl(str));
				}
			}
			
		}
	}

	@Override
	public void urlAssetDataAvailabilityDidChange(UrlAsset asset) {
		// Only a successful download is announced; the stop is the sender and the asset is passed
		// along with it.
		if (asset.isDataAvailable()) {
			NotificationCenter.getDefaultNotificationCenter().postNotification(BusStopImageDidDownloadNotification, this, asset);
		}
	}

	@Override
	public void urlAssetError(UrlAsset asset) {
	}
	
	public static class JsonAdapter implements JsonDeserializer<GGBusStop> {
		@Override
		public GGBusStop deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			return GGBusStop.create(json);
		}
	}
	
}
