/*
 * Keeps the state shared across the bus screens in the single instance BusStates.current: the
 * selected tab, the start and end of a point-to-point trip, the latest point-to-point results and
 * the current selections. Setters for startStop, endStop, searchRouteResults and
 * selectedSearchRouteResult bracket each change with willChange and didChange calls on kvo, so
 * observers of those keys are told; the other setters change their fields without notice.
 * makePointToPointRequest builds a JSON POST asset whose data observer parses the reply and
 * publishes it through setSearchRouteResults.
 */
package mo.gov.dscc.screens.bus;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.model.bus.GGBusRouteDirection;
import mo.gov.dscc.model.bus.GGBusRouteResult;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusSubDistrict;
import mo.gov.dscc.util.HttpUtil;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UrlAsset;

/**
 * Singleton to hold all the state of the Bus classes
 */
public class BusStates {
    // region Constants
    public static final BusStates current = new BusStates();
    // endregion Constants

    // region Instance Variables
    /** which tab is selected */
    Tab currentTab = Tab.pointToPoint;
    /**
     * Publishes changes under the keys "startStop", "endStop", "searchRouteResults" and
     * "selectedSearchRouteResult".
     */
    public final KvoSource kvo = new KvoSource(this);
    private String endName;
    private Point endPoint;
    /**
     * Bus stop id of the trip's end; set to 0 when the end is given as a map point instead.
     */
    private int endStop; // saved bus stop
    private List<GGBusRouteResult> searchRouteResults; // list of bus routes result
    private GGBusRouteDirection selectedDirection; // bus route direction
    private GGBusRouteResult selectedSearchRouteResult; // bus route result
    private GGBusSubDistrict selectedSubDistrict;
    UrlAsset routeRequest;
    private SpatialReference mapSpatial = null;
    private String startName;
    private Point startPoint;
    /**
     * Bus stop id of the trip's start; set to 0 when the start is given as a map point instead.
     */
    private int startStop; // saved bus stop
    // endregion Instance Variables

    // region Operations
    public UrlAsset makePointToPointRequest(int frSid, int toSid) {
        String url = Config.getConfigString("busRoutePt2PtUrl", null);
        UrlAsset ret = UrlAsset.create(null, TypeUtil.toUrl(url), null);
        Map<String, Object> json = new HashMap<>();
        json.put("frSid", frSid);
        json.put("toSid", toSid);
        ret.setCustomHttpRequest(HttpUtil.makeJsonPost(TypeUtil.toURI(url), json, null));
        ret.addDataObserver(new UrlAsset.UrlAssetDataObserver() {
            @Override
            public void urlAssetDataAvailabilityDidChange(UrlAsset asset) {
                if (asset.isDataAvailable()) {
                    // Results are read from the "results" list inside the reply's "d" object; if
                    // either key is missing, the null defaults are passed on to
                    // GGBusRouteResult.create.
                    Map<String, Object> map = MapUtil.getMap(asset.getJsonMap(), "d", null);
                    List dicts = MapUtil.getList(map, "results", null);
                    List<GGBusRouteResult> results = GGBusRouteResult.create(dicts, GGBusRouteStore.defaultStore());
                    setSearchRouteResults(results);
                }
            }

            @Override
            public void urlAssetError(final UrlAsset asset) {
                // On error only the asset's userInfo entry is cleared; searchRouteResults keeps
                // its previous value, and no key change is published.
                asset.userInfo.put("results", null);
            }
        }, false, false);
        return ret;
    }
    // endregion Operations

    // region Accessors
    public Tab getCurrentTab() {
        return currentTab;
    }

    public int getEndStop() {
        return endStop;
    }

    public List<GGBusRouteResult> getSearchRouteResults() {
        return searchRouteResults;
    }

    public GGBusRouteDirection getSelectedDirection() {
        return selectedDirection;
    }

    public GGBusRouteResult getSelectedSearchRouteResult() {
        return selectedSearchRouteResult;
    }

    public GGBusSubDistrict getSelectedSubDistrict() {
        return selectedSubDistrict;
    }

    public int getStartStop() {
        return startStop;
    }
    // endregion Accessors

    public void setSpatialReference(SpatialReference sr) {
        mapSpatial = sr;
    }

    public SpatialReference getSpatialReference() {
        return mapSpatial;
    }

    // region Types
    public enum Tab {
        pointToPoint,
        routes,
        stops,
    }
    // endregion Types

    // region Mutators - Public
    public void setCurrentTab(Tab tab) {
        // A null tab is ignored and the current tab is kept.
        if (tab != null) {
            currentTab = tab;
        }
    }

    public void setEndStop(int newValue) {
        int oldValue = endStop;
        kvo.willChangeValueForKey("endStop", oldValue, newValue);
        endStop = newValue;
        kvo.didChangeValueForKey("endStop", oldValue, newValue);
    }

    /**
     * Switching the end to a map point always reports the change as old stop id to 0, so a change
     * from one point to another point is published as 0 to 0.
     */
    public void setEndStop(Point pt, String name) {
        int oldValue = endStop;
        kvo.willChangeValueForKey("endStop", oldValue, 0);
        endStop = 0;
        this.endPoint = pt;
        this.endName = name;
        kvo.didChangeValueForKey("endStop", oldValue, 0);
    }

    public void setSearchRouteResults(List<GGBusRouteResult> newValue) {
        List<GGBusRouteResult> oldValue = searchRouteResults;
        kvo.willChangeValueForKey("searchRouteResults", oldValue, newValue);
        searchRouteResults = newValue;
        kvo.didChangeValueForKey("searchRouteResults", oldValue, newValue);
    }

    /**
     * Sets the field without publishing any key change, so observers are not told of a new
     * selection.
     */
    public void setSelectedDirection(GGBusRouteDirection selectedDirection) {
        this.selectedDirection = selectedDirection;
    }

    public void setSelectedSearchRouteResult(GGBusRouteResult selectedSearchRouteResult) {
        GGBusRouteResult oldValue = this.selectedSearchRouteResult;
        kvo.willChangeValueForKey("selectedSearchRouteResult", oldValue, selectedSearchRouteResult);
        this.selectedSearchRouteResult = selectedSearchRouteResult;
        kvo.didChangeValueForKey("selectedSearchRouteResult", oldValue, selectedSearchRouteResult);
    }

    public void setSelectedSubDistrict(GGBusSubDistrict selectedSubDistrict) {
        // Also changes silently, with no key change published.
        this.selectedSubDistrict = selectedSubDistrict;
    }

    public void setStartStop(int newValue) {
        int oldValue = startStop;
        kvo.willChangeValueForKey("startStop", oldValue, newValue);
        startStop = newValue;
        kvo.didChangeValueForKey("startStop", oldValue, newValue);
    }

    /**
     * Like the end version: the start stop id becomes 0, and the point and name are stored inside
     * the same change notification.
     */
    public void setStartStop(Point pt, String name) {
        int oldValue = startStop;
        kvo.willChangeValueForKey("startStop", oldValue, 0);
        startStop = 0;
        this.startPoint = pt;
        this.startName = name;
        kvo.didChangeValueForKey("startStop", oldValue, 0);
    }

    public Point getStartStopPoint() {
        return startPoint;
    }
    public String getStartStopName() {
        return startName;
    }
    public Point getEndStopPoint() {
        return endPoint;
    }
    public String getEndStopName() {
        return endName;
    }
    // endregion Mutators - Public
}
