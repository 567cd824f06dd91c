/*
 * Models a map feature and builds it from identify or query attribute JSON, lamp-post maps, or
 * Gson via the two nested adapters. Details arrive later: loadDetails starts a GGFeatureInfoTask
 * whose callback fills fields either from a stored feature or from server JSON, then stamps
 * lastUpdate and notifies weakly held listeners. Options arrive as XML and are parsed lazily into
 * an insertion-ordered map, with any Address option moved into the address list. Addresses are
 * flattened into pipe-joined strings for storage and for search text, and isAddressMatching reads
 * the search layout back.
 */
package mo.gov.dscc.model;

import android.text.TextUtils;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.Symbol;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.task.GGFeatureInfoTask;
import mo.gov.dscc.task.GGOptionsXmlParser;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.JavaQuery;
import mo.gov.dscc.util.StringUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/** Data model representing a POI or a pinned location. */
public class GGFeature extends GGPin
{
    /** Callback interface for listening to feature update events. */
    public static interface GGFeatureUpdateListener
    {
        /**
         * Called by notifyUpdate once for each listener still reachable, after a detail load has
         * replaced this feature's fields.
         */
        void featureDidUpdate(GGFeature feature);
    }
    
    /**
     * parseOptionsXml moves any option under this key out of the options map and into the address
     * list.
     */
    public static final String FeatureOptionKeyAddress = "Address";
    /**
     * createFromAttributes stores contact fields under these keys through putOption, and TEL,
     * EMAIL and FAX are also the attribute names it reads them from.
     */
    public static final String FeatureOptionKeyEmail = "EMAIL";
    public static final String FeatureOptionKeyFax = "FAX";
    public static final String FeatureOptionKeyLink = "URL";
    public static final String FeatureOptionKeyTel = "TEL";

    /**
     * Builds the feature from attributes, marks it as not a POI, and replaces any LAYERINDEX value
     * with the caller's layer id. Returns null when json is null or an attribute has the wrong
     * type.
     */
    public static GGFeature createFromIdentifyResultAttributes(JSONObject json, String layerId)
    {
        GGFeature ret = createFromAttributes(json);
        if (ret != null)
        {
            ret.isPOI = false;
            ret.layerId = layerId;
        }
        
        return ret;
    }
    
    /**
     * Reads upper-case attribute keys. A missing or JSON-null field falls back to a default: fid
     * 0, locationId "", and null for sourceTable and layerId. A JSONException on any field, for
     * example a non-numeric FID_1, discards the whole feature and returns null.
     */
    private static GGFeature createFromAttributes(JSONObject json)
    {
        GGFeature ret = null; 

        if (json != null)
        {
            try
            {
                ret = new GGFeature();

                ret.fid = json.isNull("FID_1") ? 0 : json.getInt("FID_1");
                // The four language columns fill the tc, sc, en and pt parts of the name, the same
                // order the JsonAdapter uses for cname to pname.
                ret.name = GGString.createFromJson(json, "CNAME", "SNAME", "ENAME", "PNAME", "NULL"); 
                ret.locationId = json.isNull("LOCATIONID") ? "" : json.getString("LOCATIONID");
                ret.sourceTable = json.isNull("SOURCETABLE") ? null : json.getString("SOURCETABLE");
                ret.layerId = json.isNull("LAYERINDEX") ? null : json.getString("LAYERINDEX");
                
                // The address has street id 0 and no door range. addAddress drops it when the text
                // is blank, so a row without address columns leaves addresses null.
                ret.addAddress(GGAddress.create(0, null, GGString.createFromJson(json, "CADDR", "SADDR", "EADDR", "PADDR", "NULL"))); 
                // The String overload of putOption skips null, blank and literal "null" values, so
                // an absent contact field adds no entry.
                ret.putOption(FeatureOptionKeyTel, json.isNull("TEL") ? null : json.getString("TEL"));
                ret.putOption(FeatureOptionKeyEmail, json.isNull("EMAIL") ? null : json.getString("EMAIL"));
                ret.putOption(FeatureOptionKeyFax, json.isNull("FAX") ? null : json.getString("FAX"));

                // The point is set only when both coordinates are present, and otherwise stays
                // null.
                if (!json.isNull("ZOOMX") && !json.isNull("ZOOMY"))
                {
                    double zoomX = json.getDouble("ZOOMX");
                    double zoomY = json.getDouble("ZOOMY");
                                
                    ret.point = new Point(zoomX, zoomY);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                ret = null;
            }
        }
        
        return ret;
    }

    /**
     * The fid is the code's hash, so two codes can share an fid. Returns null for an empty code or
     * when either coordinate is exactly 0. For example, code "A1" with x 0 and y 5 gives null.
     */
    public static GGFeature createFromLampPostMap(Map<String, Object> map)
    {
        GGFeature ret = null;

        if (map != null)
        {
            JavaQuery j = JavaQuery.create(map);
            String code = j.getString("code");
            double x = j.getDouble("x");
            double y = j.getDouble("y");

            if (!TextUtils.isEmpty(code) && x != 0 && y != 0)
            {
                ret = new GGFeature();
                ret.fid = code.hashCode();
                ret.layerId = "LP";
                ret.name = GGString.create(code);
                ret.point = new Point(x, y);
            }
        }

        return ret;
    }

    /**
     * Same parsing as createFromAttributes, but keeps the LAYERINDEX layer id and marks the result
     * as a POI.
     */
    public static GGFeature createFromQueryResult(JSONObject j)
    {
        GGFeature ret = createFromAttributes(j);

        if (ret == null)
        {
            ret = null;
        }
        else
        {
            ret.isPOI = true;
        }

        return ret;
    }

    
    /** Returns true if the specified address summary is considered a match based on the specified street name pattern and door number. */
    public static boolean isAddressMatching(String addressSummary, Pattern streetPattern, String doorNum)
    {
        boolean ret = false;

        // A null or empty summary, or a null pattern, never matches.
        if (addressSummary != null && !addressSummary.isEmpty() && streetPattern != null)
        {
            // The door number is trimmed and lower-cased to match getAddressesSearchText, which
            // lower-cases door ranges. The range parts split at commas are compared as they are,
            // without trimming.
            doorNum = doorNum == null ? null : doorNum.trim().toLowerCase();
            final String[] addresses = addressSummary.split("\\|");

            if (addresses != null && addresses.length != 0)
            {
                for (String s : addresses)
                {
                    // Entries are "street¦doors", the layout getAddressesSearchText writes. An
                    // entry with no '¦' has no door range and matches only when no door number
                    // is given. Example: "rua a ¦1,3|rua b" with door "3" matches the first entry;
                    // with no door, "rua b" alone can match.
                    final String[] tmp = s.split("\\¦");
                    
                    if (tmp.length >= 1)
                    {
                        String street = tmp[0];
                        String doorStr = tmp.length >= 2 ? tmp[1] : null;
                        
                        // find() lets the pattern hit anywhere in the street text, which holds
                        // every language variant joined by spaces.
                        if (streetPattern.matcher(street).find())
                        {
                            // With no door number, the first street that matches is enough.
                            if (doorNum == null || doorNum.isEmpty())
                            {
                                ret = true;
                                break;
                            }
                            else
                            {
                                if (doorStr != null)
                                {
                                    final String[] doors = doorStr.split(",");
                                    
                                    for (String door : doors)
                                    {
                                        if (doorNum.equals(door))
                                        {
                                            ret = true;
                                            break;
                                        }
                                    }
                                }
                                
                                // The inner break only leaves the door loop, so the outer loop is
                                // stopped here once a door has matched.
                                if (ret)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }
    
    /**
     * Sorts the list in place by the name value for lang. Language codes 3 and 4 use the US
     * collator, while 2 and every other code use the Taiwan collator. Lists with fewer than two
     * items are left alone.
     */
    public static void sort(ArrayList<GGFeature> ret, final int lang)
    {
        if (ret != null && ret.size() >= 2)
        {
            Collator collator;
            
            switch (lang)
            {
                case 3:
                case 4:
                    collator = Collator.getInstance(Locale.US);
                    break;
                    
                case 2:
                default:
                    collator = Collator.getInstance(Locale.TAIWAN);
                    break;
            }

            final Collator collator1 = collator;
            
            Collections.sort(ret, new Comparator<GGFeature>()
            {
                @Override public int compare(GGFeature lhs, GGFeature rhs)
                {
                    // Every feature must have a non-null name here, or the comparator throws.
                    final String lname = lhs.getName().getValue(lang);
                    final String rname = rhs.getName().getValue(lang);
                    
                    int ret = 0;
                    
                    // The reference check settles the case of two nulls, and the next branches
                    // sort a null name before any text. For example, null and "Abc" order null
                    // first.
                    if (lname == rname)
                    {
                        ret = 0;
                    }
                    else if (lname == null)
                    {
                        ret = -1;
                    }
                    else if (rname == null)
                    {
                        ret = 1;
                    }
                    else
                    {
                        ret = collator1.compare(lname, rname);
                    }
                    
                    return ret;
                }
            });
        }
    }
    
    /**
     * Non-null only while a detail load is running. isLoading reports it, and both task callbacks
     * clear it before they apply results.
     */
    GGFeatureInfoTask loader;
    /**
     * Weak references let a listener be collected without removing itself. Cleared entries are
     * pruned during hasUpdateListeners, notifyUpdate and removeUpdateListener.
     */
    protected List<WeakReference<GGFeatureUpdateListener>> updateListeners;
    
    /**
     * Stays null until the first non-blank address is added or setAddresses assigns a list.
     */
    List<GGAddress> addresses;
    int fid;
    boolean isPOI;
    String layerId;
    String locationId;
    protected GGString name;
    /**
     * Raw option XML. options holds its parsed form once parseOptionsXml has run.
     */
    String optionsXml;
    protected Point point;
    String sourceTable;

    /**
     * Set when details load or options parse, and cleared by setOptionsXml.
     */
    Date lastUpdate;
    /**
     * Insertion-ordered, so options keep the order in which they were parsed or put.
     */
    LinkedHashMap<String, GGString> options;

    String key;

    boolean databaseRecord;
    
    public GGFeature()
    {
    }
    
    /**
     * Ignores null addresses and those whose text is null or blank, and creates the list on first
     * use. The address is appended to whatever list is current, including one given to
     * setAddresses.
     */
    public void addAddress(GGAddress address)
    {
        if (address != null && address.getAddress() != null && !address.getAddress().isBlank())
        {
            if (this.addresses == null)
            {
                this.addresses = new ArrayList<GGAddress>();
            }
            
            this.addresses.add(address);
        }
    }
    
    /**
     * Duplicates are detected by identity through hasUpdateListeners, which also prunes cleared
     * references. Both methods lock this object, and the re-entry is allowed.
     */
    public synchronized void addUpdateListeners(GGFeatureUpdateListener observer)
    {
        if (observer != null && !hasUpdateListeners(observer))
        {
            if (updateListeners == null)
            {
                updateListeners = new ArrayList<WeakReference<GGFeatureUpdateListener>>();
            }
            
            updateListeners.add(new WeakReference<GGFeatureUpdateListener>(observer));
        }
    }
    
    public List<GGAddress> getAddresses()
    {
        return this.addresses;
    }
    
    /**
     * Serializes each address with Gson and joins the results with '|'. setAddressesFromJsonString
     * splits on the same character, so the round trip holds only while no serialized address
     * contains '|'. An empty list gives "".
     */
    public String getAddressesJsonString()
    {
        if (this.addresses != null)
        {
            final String[] str = new String[this.addresses.size()];
            final Gson gson = JSONUtil.getGson();
            
            for (int i = 0; i < this.addresses.size(); i++)
            {
                str[i] = gson.toJson(this.addresses.get(i));
            }

            return TextUtils.join("|", str);
        }
        
        return null;
    }
    
    /**
     * Builds the text that isAddressMatching parses. For each address it writes the four language
     * texts, each accent-stripped, lower-cased and followed by a space, then '¦' and the
     * lower-cased door range. Addresses are joined with '|'. For example, en "Rua A" and pt "Rua
     * A" with door range "1,3" give "rua a rua a ¦1,3".
     */
    public String getAddressesSearchText()
    {
        if (this.addresses != null)
        {
            final StringBuilder buf = new StringBuilder();
            final int n = this.addresses.size();
            
            for (int i = 0; i < n; i++)
            {
                final GGAddress addr = this.addresses.get(i);
                // setAddresses does not filter its entries, so an address here may have null text,
                // and each language is checked on its own.
                final GGString str = addr.getAddress();
                
                if (str != null && str.getValueTc() != null && !str.getValueTc().isEmpty())
                {
                    buf.append(StringUtil.stripAccents(str.getValueTc()).toLowerCase()).append(' ');
                }

                if (str != null && str.getValueSc() != null && !str.getValueSc().isEmpty())
                {
                    buf.append(StringUtil.stripAccents(str.getValueSc()).toLowerCase()).append(' ');
                }

                if (str != null && str.getValueEn() != null && !str.getValueEn().isEmpty())
                {
                    buf.append(StringUtil.stripAccents(str.getValueEn()).toLowerCase()).append(' ');
                }

                if (str != null && str.getValuePt() != null && !str.getValuePt().isEmpty())
                {
                    buf.append(StringUtil.stripAccents(str.getValuePt()).toLowerCase()).append(' ');
                }
                
                if (addr.getDoorRange() != null && !addr.getDoorRange().isEmpty())
                {
                    // The door range is only lower-cased, not accent-stripped.
                    buf.append('¦').append(addr.getDoorRange().toLowerCase());
                }

                // No separator follows the last address, so splitting on '|' yields exactly one
                // entry per address.
                if (i < n - 1)
                {
                    buf.append('|');
                }
            }
            
            return buf.toString();
        }
        
        return null;
    }
    
    
    @Override
    public GGString getCalloutTitle()
    {
        return this.name;
    }
    
    public int getFid()
    {
        return this.fid;
    }
    
    public String getKey()
    {
        return this.key;
    }
    
    public Date getLastUpdate()
    {
        return this.lastUpdate;
    }

    public String getLayerId()
    {
        return this.layerId;
    }

    public String getLocationId()
    {
        return this.locationId;        
    }

    public GGString getName()
    {
        return this.name;
    }

    public LinkedHashMap<String, GGString> getOptions()
    {
        return this.options;        
    }

    public String getOptionsXml()
    {
        return this.optionsXml;        
    }

    @Override
    public Point getPoint()
    {
        return this.point;
    }

    public String getSourceTable()
    {
        return this.sourceTable;        
    }

    /**
     * Looks up the category for this layer in the default store. The category's icon is built into
     * a PinSymbol once and cached on the category, so later features of that layer reuse it. A
     * layer with no category or no icon gets the no-logo symbol.
     */
    @Override
    public Symbol getSymbol()
    {
        String lid = getLayerId();
        PinSymbol symbol = null;
        GGFeatureCategory cat = GGFeatureStore.defaultStore().getFeatureCategory(lid);

        if (cat != null && cat.getIconDrawable() != null)
        {
            symbol = cat.getMapSymbol();
            
            if (symbol == null)
            {
                symbol = new PinSymbol(cat.getIconDrawable(), Config.MapPinPoiIconSizeDip);
                cat.setMapSymbol(symbol);
            }
        }

        if (symbol == null)
        {
            symbol = PinSymbol.getSymbol(R.drawable.ic_cat_nologo, Config.MapPinPoiIconSizeDip);
        }
        
        return symbol;
    }
    
    
    /**
     * Compares by identity and scans the whole list without stopping early, so every cleared or
     * null reference is pruned even after a match.
     */
    public boolean hasUpdateListeners(GGFeatureUpdateListener observer)
    {
        boolean ret = false;
        
        synchronized (this)
        {
            if (updateListeners != null)
            {
                Iterator<WeakReference<GGFeatureUpdateListener>> itr = updateListeners.iterator();
                
                while (itr.hasNext())
                {
                    WeakReference<GGFeatureUpdateListener> ref = itr.next();

                    if (ref == null)
                    {
                        itr.remove();
                    }
                    else
                    {
                        GGFeatureUpdateListener o = ref.get();

                        if (o == null)
                        {
                            itr.remove();
                        }
                        else if (o == observer)
                        {
                            ret = true;
                        }
                    }
                }
            }
        }
        
        return ret;
    }
    
    public boolean isDatabaseRecord()
    {
        return this.databaseRecord;
    }
    
    public boolean isLoading()
    {
        return this.loader != null;
    }
    
    public boolean isPOI()
    {
        return this.isPOI;        
    }

    /**
     * Does nothing while a load is running, so repeated calls start one task. Each callback clears
     * loader first, so a listener may start a new load from featureDidUpdate.
     */
    public void loadDetails()
    {
        if (this.loader == null)
        {
            this.loader = new GGFeatureInfoTask(this.layerId, this.fid)
            {
                @Override protected void didLoadFeatureFromDatabase(GGFeature feature)
                {
                    GGFeature.this.loader = null;
                    
                    // updateFromObject leaves fid, layerId, isPOI and key as they were.
                    GGFeature.this.updateFromObject(feature);
                    // A stored feature holds its options only as XML, so they are parsed here as
                    // the server path does in updateFromJson.
                    GGFeature.this.parseOptionsXml();
                    GGFeature.this.lastUpdate = new Date();
                    GGFeature.this.notifyUpdate();
                }
                
                @Override protected void didSendRequestWithResponse(HttpResponse res)
                {
                    super.didSendRequestWithResponse(res);

                    GGFeature.this.loader = null;
                    // updateFromJson ignores a null object, so a response without d.feature leaves
                    // the fields unchanged, yet lastUpdate is still stamped and listeners are
                    // still notified.
                    GGFeature.this.updateFromJson(JSONUtil.getJSONObject(this.getJson(), "d.feature"));
                    GGFeature.this.lastUpdate = new Date();
                    GGFeature.this.notifyUpdate();
                }
            };
            
            this.loader.execute();
        }
    }
    
    /**
     * Iterates over a copy, so a listener may add or remove listeners during its callback without
     * breaking the loop. Cleared references are removed from the live list. Callbacks run while
     * this object's lock is held.
     */
    public synchronized void notifyUpdate()
    {
        if (updateListeners != null)
        {
            Iterator<WeakReference<GGFeatureUpdateListener>> itr = new ArrayList<WeakReference<GGFeatureUpdateListener>>(updateListeners).iterator();
            
            while (itr.hasNext())
            {
                WeakReference<GGFeatureUpdateListener> ref = itr.next();
                
                if (ref == null)
                {
                    updateListeners.remove(ref);
                }
                else
                {
                    GGFeatureUpdateListener o = ref.get();
                    
                    if (o == null)
                    {
                        updateListeners.remove(ref);
                    }
                    else
                    {
                        o.featureDidUpdate(this);
                    }
                }
            }
        }
    }
    
    /**
     * Parses the stored XML only when options is null, so repeat calls do not append the address
     * again. If an earlier putOption has created the map, the parse is skipped as well.
     */
    public void parseOptionsXml()
    {
        if (this.options == null)
        {
            parseOptionsXml(this.optionsXml);
        }
    }
    
    /**
     * Null or empty XML changes nothing. Otherwise the whole options map is replaced, dropping
     * entries set earlier by putOption, and lastUpdate is stamped. A parse failure is logged and
     * leaves options as they were.
     */
    public void parseOptionsXml(String optionsXml)
    {
        if (optionsXml != null && optionsXml.length() != 0)
        {
            try
            {
                GGOptionsXmlParser parser = new GGOptionsXmlParser();
                // Every '&' is escaped so bare ampersands do not break the XML parse. Text already
                // holding an entity such as "&lt;" would become "&amp;lt;".
                parser.parseString(optionsXml.replaceAll("\\&", "&amp;"));
                
                LinkedHashMap<String, GGString> tmp = GGFeatureOption.groupByName(parser.getOptions());
                
                if (tmp != null && tmp.containsKey(FeatureOptionKeyAddress))
                {
                    GGString addr = tmp.get(FeatureOptionKeyAddress);
                    
                    // The address is appended rather than replacing the list. updateFromJson
                    // clears addresses before calling this, which is why that path rebuilds the
                    // list instead of growing it.
                    if (addr != null && !addr.isBlank())
                    {
                        addAddress(GGAddress.create(0, null, addr));
                    }
                    
                    // The Address entry is taken out so the options map holds only non-address
                    // options.
                    tmp.remove(FeatureOptionKeyAddress);
                }
                
                this.options = tmp;
                
                this.lastUpdate = new Date();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A null key is ignored, a null value removes the key, and the map is created on the first
     * put.
     */
    public void putOption(String key, GGString value)
    {
        if (key != null)
        {
            if (value == null)
            {
                if (this.options != null)
                {
                    this.options.remove(key);
                }
            }
            else
            {
                if (this.options == null)
                {
                    this.options = new LinkedHashMap<String, GGString>();
                }
                
                this.options.put(key, value);
            }
        }
    }

    /**
     * Trims the value and skips empty text and any case of "null", so " NULL " adds nothing.
     * Unlike the GGString overload, this one never removes a key.
     */
    public void putOption(String key, String value)
    {
        if (value != null && value.length() != 0)
        {
            String s = value.trim();
            
            if (s.length() != 0 && !s.equalsIgnoreCase("null"))
            {
                putOption(key, GGString.create(s));
            }
        }
    }
    
    /**
     * Removes every reference to the observer by identity, along with any cleared references met
     * on the way.
     */
    public synchronized void removeUpdateListener(GGFeatureUpdateListener observer)
    {
        if (updateListeners != null)
        {
            Iterator<WeakReference<GGFeatureUpdateListener>> itr = updateListeners.iterator();
            
            while (itr.hasNext())
            {
               WeakReference<GGFeatureUpdateListener> ref = itr.next();

               if (ref == null)
               {
                    itr.remove();
               }
               else
               {
                   GGFeatureUpdateListener o = ref.get();

                   if (o == null || o == observer)
                   {
                       itr.remove();
                   }
               }
            }
        }
    }
    
    public void setAddresses(List<GGAddress> addresses)
    {
        this.addresses = addresses;
    }
    
    /**
     * The inverse of getAddressesJsonString, and null clears the addresses. Each '|'-separated
     * part is parsed by Gson and null results are skipped. A malformed part makes Gson throw, and
     * the exception leaves the method.
     */
    public void setAddressesFromJsonString(String jsonString)
    {
        if (jsonString != null)
        {
            final Gson gson = JSONUtil.getGson();
            final String[] str = jsonString.split("\\|");
            final List<GGAddress> list = new ArrayList<GGAddress>();
            
            for (int i = 0; i < str.length; i++)
            {
                GGAddress addr = gson.fromJson(str[i], GGAddress.class);
                
                if (addr != null)
                {
                    list.add(addr);
                }
            }
            
            setAddresses(list);
        }
        else
        {
            this.setAddresses(null);
        }
    }
    
    public void setDatabaseRecord(boolean databaseRecord)
    {
        this.databaseRecord = databaseRecord;
    }
    
    public void setFid(int fid)
    {
        this.fid = fid;
    }
    
    public void setKey(String key)
    {
        this.key = key;
    }
    
    public void setLayerId(String layerId)
    {
        this.layerId = layerId;
    }

    public void setLocationId(String locationId)
    {
        this.locationId = locationId;        
    }

    public void setName(GGString name)
    {
        this.name = name;
    }
    
    /**
     * Clearing options and lastUpdate makes the next parseOptionsXml() call parse this new XML.
     */
    public void setOptionsXml(String optionsXml)
    {
        this.lastUpdate = null;
        this.options = null;
        this.optionsXml = optionsXml;
    }
    
    public void setPOI(boolean isPOI)
    {
        this.isPOI = isPOI;        
    }

    public void setPoint(Point point)
    {
        this.point = point;
    }
    
    public void setSourceTable(String sourceTable)
    {
        this.sourceTable = sourceTable;        
    }
    
    @Override
    public String toString()
    {
        // String.valueOf yields "null" for a missing name. A non-empty key is appended, giving for
        // example "Name (k1)".
        String ret = String.valueOf(this.name);
        
        if (this.key != null && !this.key.isEmpty())
        {
            ret += " (" + this.key + ")";
        }
        
        return ret;
    }
    
    /**
     * Reads the lower-case keys of a server response. Absent fields reset to defaults: fid 0 and
     * null strings. The point becomes null when either coordinate is 0. Addresses are rebuilt from
     * scratch, while options are replaced only when optionXml is non-empty and otherwise keep
     * their old value. isPOI and key are not touched.
     */
    private void updateFromJson(JSONObject json)
    {
        if (json != null)
        {
            this.fid = JSONUtil.getJSONInt(json, "id", 0);
            this.layerId = JSONUtil.getJSONString(json, "layerIndex", null);
            this.locationId = JSONUtil.getJSONString(json, "locationId", null);
            this.sourceTable = JSONUtil.getJSONString(json, "sourceTable", null);
            this.name = GGString.createFromJson(json, "cname", "sname", "ename", "pname", "NULL"); 

            double zoomX = JSONUtil.getJSONDouble(json, "zoomx", 0d);
            double zoomY = JSONUtil.getJSONDouble(json, "zoomy", 0d);
                        
            this.point = zoomX == 0 || zoomY == 0 ? null : new Point(zoomX, zoomY);
            
            this.addresses = null;
            
            JSONObject[] addObjs = JSONUtil.toObjectArray(JSONUtil.getJSONArray(json, "addresses"));
            if (addObjs != null)
            {
                for (JSONObject addObj : addObjs)
                {
                    int streetId = JSONUtil.getJSONInt(addObj, "streetId", 0);
                    String doorRng = JSONUtil.getJSONString(addObj, "doorRng", null);
                    
                    this.addAddress(GGAddress.create(streetId, doorRng, GGString.createFromJson(addObj, "cname", "sname", "ename", "pname", "NULL")));
                }
            }
            
            parseOptionsXml(JSONUtil.getJSONString(json, "optionXml", null));
        }
    }
    
    /**
     * Copies references, so this feature shares its address list and options map with the source
     * feature. fid, layerId, isPOI and key are kept.
     */
    private void updateFromObject(GGFeature feature)
    {
        if (feature != null)
        {
            this.locationId = feature.locationId;
            this.sourceTable = feature.sourceTable;
            this.name = feature.name;
            this.point = feature.point;
            this.addresses = feature.addresses;
            this.optionsXml = feature.optionsXml;
            this.options = feature.options;            
            this.lastUpdate = feature.lastUpdate;
            this.databaseRecord = feature.databaseRecord;
        }
    }

    /**
     * Gson deserializer for the same lower-case layout that updateFromJson reads. Unknown keys are
     * ignored and a non-object element gives null. optionXml is stored raw through setOptionsXml,
     * so options stay null until parseOptionsXml() runs.
     */
    public static class JsonAdapter implements JsonDeserializer<GGFeature>
    {
        @Override public GGFeature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            GGFeature ret = null;

            if (json.isJsonObject())
            {
                ret = new GGFeature();
                // The name object exists before the loop so the name keys can fill its parts in
                // any order, and every feature this adapter returns has a non-null name.
                ret.setName(new GGString());
                
                // The coordinates are gathered across entries because zoomx and zoomy may come in
                // either order. The point is built after the loop, and a 0 on either axis leaves
                // it null.
                double zoomX = 0;
                double zoomY = 0;
                
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
                {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    
                    if ("id".equals(key))
                    {
                        ret.setFid(JSONUtil.getInt(value, 0));
                    }
                    else if ("layerIndex".equals(key))
                    {
                        ret.setLayerId(JSONUtil.getString(value));
                    }
                    else if ("locationId".equals(key))
                    {
                        ret.setLocationId(JSONUtil.getString(value));
                    }
                    else if ("sourceTable".equals(key))
                    {
                        ret.setSourceTable(JSONUtil.getString(value));
                    }
                    else if ("cname".equals(key))
                    {
                        ret.getName().setValueTc(JSONUtil.getString(value));
                    }
                    else if ("sname".equals(key))
                    {
                        ret.getName().setValueSc(JSONUtil.getString(value));
                    }
                    else if ("ename".equals(key))
                    {
                        ret.getName().setValueEn(JSONUtil.getString(value));
                    }
                    else if ("pname".equals(key))
                    {
                        ret.getName().setValuePt(JSONUtil.getString(value));
                    }
                    else if ("zoomx".equals(key))
                    {
                        zoomX = JSONUtil.getDouble(value, 0d);
                    }
                    else if ("zoomy".equals(key))
                    {
                        zoomY = JSONUtil.getDouble(value, 0d);
                    }
                    else if ("addresses".equals(key) && value.isJsonArray())
                    {
                        JsonArray array = value.getAsJsonArray();
                        List<GGAddress> addresses = null;
                        
                        if (array != null)
                        {
                            addresses = new ArrayList<GGAddress>();
                            
                            Iterator<JsonElement> itr = array.iterator();
                            
                            while (itr.hasNext())
                            {
                                JsonElement elem = itr.next();
                                // Addresses are added as Gson returns them, without the blank-text
                                // filter that addAddress applies.
                                GGAddress addr = context.deserialize(elem, GGAddress.class);
                                
                                if (addr != null)
                                {
                                    addresses.add(addr);
                                }
                            }
                        }
                        
                        // Assigns the list directly instead of going through addAddress, replacing
                        // any earlier addresses.
                        ret.setAddresses(addresses);
                    }
                    else if ("optionXml".equals(key))
                    {
                        ret.setOptionsXml(JSONUtil.getString(value));
                    }
                }
                
                ret.setPoint(zoomX == 0 || zoomY == 0 ? null : new Point(zoomX, zoomY));
            }
            
            return ret;
        }
    }
    
    /**
     * Builds a lamp-post feature like createFromLampPostMap, using the code's hash as fid and
     * layer "LP". It returns null when the code is missing or either coordinate is 0, but it
     * accepts an empty code, which the map factory rejects.
     */
    public static class LampPostJsonAdapter implements JsonDeserializer<GGFeature>
    {
        @Override public GGFeature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            if (json.isJsonObject())
            {
                String code = null;
                double zoomX = 0;
                double zoomY = 0;
                
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
                {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    
                    if ("code".equals(key))
                    {
                        code = JSONUtil.getString(value);
                    }
                    else if ("x".equals(key))
                    {
                        zoomX = JSONUtil.getDouble(value, 0d);
                    }
                    else if ("y".equals(key))
                    {
                        zoomY = JSONUtil.getDouble(value, 0d);
                    }
                }
                
                Point pt = zoomX == 0 || zoomY == 0 ? null : new Point(zoomX, zoomY);
                
                if (pt != null && code != null)
                {
                    GGFeature ret = new GGFeature();
                    ret.setName(GGString.create(code));
                    ret.setPoint(pt);
                    ret.setFid(code.hashCode());
                    ret.setLayerId("LP");
                    
                    return ret;
                }
            }
            
            return null;
        }
    }
}
