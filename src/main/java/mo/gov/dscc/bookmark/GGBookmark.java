/*
 * Models a saved map bookmark as a pin with a name, description, location, folder, ordering,
 * timestamps and three stored images. Bookmarks are built from a JSON object through create or the
 * nested Gson adapter, both of which go through update, or from a CSV row through fromCsv; the
 * plain setters then fill the remaining fields. The pin overrides give the map the location, a
 * shared bookmark pin symbol and the name as callout title. Image bytes are kept raw and decoded
 * into a Bitmap on each getter call.
 */
package mo.gov.dscc.bookmark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.Symbol;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.TypeUtil;

public class GGBookmark extends GGPin {

	/**
	 * Returns null unless the element is a JSON object; otherwise the bookmark gets folder id 0
	 * and update reads only x, y, name and desc, so ids, dates, seq and images keep their
	 * defaults.
	 */
	public static GGBookmark create(JsonElement json) {
		GGBookmark ret = null;

		// Stop if not valid
		if (json == null || !json.isJsonObject())
			return ret;

		ret = new GGBookmark(0);
		ret.update(json);

		return ret;
	}

	/**
	 * Expects columns in the order x, y, name and an optional desc; fewer than three columns gives
	 * null.
	 */
	public static GGBookmark fromCsv(String[] columns, long folderId) {
		GGBookmark ret = null;

		// Stop if not valid
		if (columns == null || columns.length < 3)
			return ret;
		// Parse
		int col = 0;
		// Each coordinate is parsed with 0 as the fallback, so a row "abc,def,Home" becomes (0, 0)
		// and is dropped below, while "0,22.19,Home" is kept because only one coordinate is zero.
		double x = TypeUtil.toDouble(columns[col++], 0); // x|lat	y|lng		name		desc
		double y = TypeUtil.toDouble(columns[col++], 0);
		if (x == 0 && y == 0)
			return ret;

		String name = columns[col++];
		// With exactly three columns col is 3 here, so desc stays null.
		String desc = columns.length <= col ? null : columns[col++];

		ret = new GGBookmark(folderId);
		ret.setName(name);
		ret.setDesc(desc);
		ret.setLocation(new Point(x, y));

		return ret;
	}

	/**
	 * The ids other than folderId, the dates and seq are never set by the parsers in this class,
	 * only through the setters.
	 */
	long bookmarkId, folderId, createDate, updateDate;
	String name, desc;
	Point location;
	int seq;
	/**
	 * Encoded image bytes as stored; the Bitmap getters decode them again on every call instead of
	 * caching a Bitmap.
	 */
	byte[] imageData, thumb44Data, thumb72Data;

	public GGBookmark(long folderId) {
		this.folderId = folderId;
	}

	/**
	 * Returns the same field as getBookmarkId.
	 */
	public long getBookmarkid() {
		return bookmarkId;
	}

	public long getBookmarkId() {
		return bookmarkId;
	}

	@Override
	public GGString getCalloutTitle() {
		return GGString.create(name);
	}

	public long getCreateDate() {
		return createDate;
	}

	public String getDesc() {
		return desc;
	}

	public long getFolderid() {
		return folderId;
	}

	public long getFolderId() {
		return folderId;
	}

	/**
	 * Missing or empty bytes give null without decoding; bytes that BitmapFactory cannot decode
	 * also give null.
	 */
	public Bitmap getImage() {
		Bitmap ret = null;
		if (imageData != null && imageData.length != 0) {
			ret = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		}
		return ret;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public Point getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	@Override
	public Point getPoint() {
		return location;
	}

	public int getSeq() {
		return seq;
	}

	@Override
	public Symbol getSymbol() {
		// Every bookmark gets the same drawable at the configured bookmark icon size, so bookmark
		// pins look alike on the map.
		PinSymbol symbol = PinSymbol.getSymbol(R.drawable.ic_pin_bookmark, Config.MapPinBookmarkIconSizeDip);
		return symbol;
	}

	public Bitmap getThumb44() {
		Bitmap ret = null;
		if (thumb44Data != null && thumb44Data.length != 0) {
			ret = BitmapFactory
					.decodeByteArray(thumb44Data, 0, thumb44Data.length);
		}
		return ret;
	}

	public byte[] getThumb44Data() {
		return thumb44Data;
	}

	public Bitmap getThumb72() {
		Bitmap ret = null;
		if (thumb72Data != null && thumb72Data.length != 0) {
			ret = BitmapFactory
					.decodeByteArray(thumb72Data, 0, thumb72Data.length);
		}
		return ret;
	}

	public byte[] getThumb72Data() {
		return thumb72Data;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public void setBookmarkId(long bookmarkId) {
		this.bookmarkId = bookmarkId;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setThumb44Data(byte[] thumb44Data) {
		this.thumb44Data = thumb44Data;
	}

	public void setThumb72Data(byte[] thumb72Data) {
		this.thumb72Data = thumb72Data;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * Keys other than x, y, name and desc are ignored, and name and desc are overwritten only when
	 * their keys are present.
	 */
	public void update(JsonElement json) {
		// Stop if invalid
		if (json == null || !json.isJsonObject())
			return;
		// Parse
		double x = 0;
		double y = 0;
		Set<Map.Entry<String, JsonElement>> entries = json.getAsJsonObject()
				.entrySet();
		for (Map.Entry<String, JsonElement> entry : entries) {
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			if ("x".equals(key)) {
				x = JSONUtil.getDouble(value, 0);
			} else if ("y".equals(key)) {
				y = JSONUtil.getDouble(value, 0);
			} else if ("name".equals(key)) {
				name = JSONUtil.getString(value);
			} else if ("desc".equals(key)) {
				desc = JSONUtil.getString(value);
			}
		}
		// Only set the location if both coordinates are present
		if (x != 0 && y != 0) {
			// A zero in either coordinate leaves any earlier location untouched, so {"x": 113.5,
			// "y": 0} keeps the previous point.
			location = new Point(x, y);
		}
	}

	/**
	 * Lets Gson build bookmarks through create, so a non-object element deserializes to null
	 * instead of throwing.
	 */
	public static class JsonAdapter implements JsonDeserializer<GGBookmark> {

		@Override
		public GGBookmark deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			return create(json);
		}
	}
}
