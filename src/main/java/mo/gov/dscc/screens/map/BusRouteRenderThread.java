/*
 * Builds map polylines for one or more comma-separated bus routes on a worker thread and hands
 * them to the UI thread. run waits until the activity's route table, route shapes and network ID
 * table report ready, then picks a colour and a direction pattern for each route number. With a
 * selected route result, getStartEndSeq (using getStartEndSeq1 and checkStopsAllConnected) turns
 * the trip's stops into a range of network sequence numbers, and only shape segments inside that
 * range are drawn. Without one, every segment of the selected direction is drawn. The finished
 * graphics reach GGBusModule.AddBusRouteTask through runOnUiThread.
 */
package mo.gov.dscc.screens.map;

import android.graphics.Color;

import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.bus.GGBusRouteDirection;
import mo.gov.dscc.model.bus.GGBusRouteResult;
import mo.gov.dscc.model.bus.GGBusRouteResultStep;
import mo.gov.dscc.model.bus.GGBusRouteStop;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.Log;

public class BusRouteRenderThread implements Runnable {
    /**
     * Seeded with the construction time; supplies the bright colour component for every route
     * after the first.
     */
    Random rnd = null;
    /**
     * Comma-separated route numbers; run draws one polyline per entry, in this order.
     */
    private String route = "";
    private MapActivity activity;

    public BusRouteRenderThread(MapActivity activity, String route) {
        this.activity = activity;
        this.route = route;
        rnd = new Random(System.currentTimeMillis());
    }

    /**
     * Returns false as soon as any riding stop has no network IDs for the route and pattern;
     * walking steps are skipped only when a route result is given, and an empty list yields true.
     * Each element must be a GGBusRouteStop, and also a GGBusRouteResultStep when
     * busBusRouteResult is non-null, or the casts fail.
     */
    private boolean checkStopsAllConnected(
            GGBusRouteResult busBusRouteResult, List<? extends GGPin> listStops,
            String routeno, String pattern) {
        {
            for (int i = 0; i < listStops.size(); i++) {
                GGBusRouteStop stop = (GGBusRouteStop) listStops.get(i);
                boolean isWalking = (busBusRouteResult == null) ? false
                        : ((GGBusRouteResultStep) listStops.get(i)).isWalk();
                if (!isWalking) {
                    String networkIDs = activity.networkIDTable
                            .getRouteNetworkIDs(routeno, Integer.toString(stop
                                    .getSid()), pattern);
                    if (networkIDs.length() <= 0) return false;
                }

            }

        }
        return true;
    }

    /**
     * Returns "start,end,pattern". For A or B, the first answer is replaced by one computed with
     * the opposite pattern when its end is -1 or some riding stop lacks network IDs, and the
     * replacement is returned without being checked again. Other patterns pass through unchanged.
     */
    private String getStartEndSeq(GGBusRouteResult busBusRouteResult,
                                  List<? extends GGPin> listStops, String routeno, String pattern,
                                  boolean bLastRoute) {

        String startEnd1 = getStartEndSeq1(busBusRouteResult, listStops, routeno, pattern, bLastRoute);
        // A and B are opposite directions: retry with the other one if this one is not usable
        {
            if (pattern.equalsIgnoreCase("A") || pattern.equalsIgnoreCase("B")) {
                String ses[] = startEnd1.split(",");
                int starts = Integer.parseInt(ses[0]), ends = Integer
                        .parseInt(ses[1]);
                Log.v("HERE", "starts=" + starts + ", ends=" + ends);
                // checkStopsAllConnected runs only when ends is already valid, because || stops at
                // the first true operand.
                if (ends == -1 || !checkStopsAllConnected(busBusRouteResult, listStops, routeno, pattern)) {
                    String newPattern = pattern.equalsIgnoreCase("A") ? "B" : "A";
                    startEnd1 = getStartEndSeq1(busBusRouteResult, listStops,
                            routeno, newPattern, bLastRoute);
                }
            }
        }
        return startEnd1;
    }

    /**
     * Finds the first and last network sequence numbers covered by a trip's stops; network ID
     * strings are comma-separated entries of the form id|sequence. The start comes from the first
     * riding stop with network IDs, and the end from the first one found scanning backwards. Both
     * searches make up for stops skipped on the way by walking that many links along the network
     * table. Returns "start,end,pattern" with -1 for anything not found, and the pattern may
     * differ from the argument after the A/B retry.
     */
    private String getStartEndSeq1(GGBusRouteResult busBusRouteResult,
                                   List<? extends GGPin> listStops, String routeno, String pattern,
                                   boolean bLastRoute) {
        int starts = -1, ends = -1;
        int startIndexStep = 0;
        // Sequence number right after a jump of more than 3 between neighbouring entries; it is
        // searched for only under C and D and stays -1 when no jump is seen.
        int alwaysBackSeq = -1;
        // Number of stops passed over without network IDs, counted separately for the start and
        // end searches.
        int backSteps_start = 0, backSteps_end = 0;
        int endIndexStep = listStops.size() - 1;
        boolean isWalking = false;
        int i;
        {
            boolean isFirstWalking = (busBusRouteResult == null) ? false
                    : ((GGBusRouteResultStep) listStops.get(0)).isWalk();
            // A leading walking step is not a bus stop, so the start search begins at index 1.
            if (isFirstWalking)
                startIndexStep++;
        }
        {//start
            for (i = startIndexStep; i < listStops.size(); i++) {
                GGBusRouteStop stop = (GGBusRouteStop) listStops.get(i);
                isWalking = (busBusRouteResult == null) ? false
                        : ((GGBusRouteResultStep) listStops.get(i)).isWalk();
                Log.v("HERE", "start " + routeno + "," + pattern + ","
                        + stop.getSid());
                if (isWalking) {
                    continue;
                }
                {
                    String networkIDs = activity.networkIDTable
                            .getRouteNetworkIDs(routeno, Integer.toString(stop
                                    .getSid()), pattern);
                    if (networkIDs.length() > 0) // has networkID
                    {
                        String[] networkIDs2 = networkIDs.split(",");
                        // Stops were skipped before this one. Step back backSteps_start links from
                        // this stop with getKeyByNext, taking the second field of each key as the
                        // earlier stop id, and use that stop's network IDs instead. The walk stops
                        // early when a lookup comes back empty.
                        if (backSteps_start > 0) {
                            String curid = Integer.toString(stop.getSid());
                            for (int ii = backSteps_start; ii > 0; ii--) {
                                String curID = activity.networkIDTable
                                        .getKeyByNext(routeno, curid, pattern);
                                if (curID.length() > 0) {
                                    String[] curIDs = curID.split("\\|");
                                    curid = curIDs[1];
                                } else {
                                    break;
                                }
                            }
                            networkIDs = activity.networkIDTable
                                    .getRouteNetworkIDs(routeno, curid, pattern);
                            networkIDs2 = networkIDs.split(",");
                        }

                        //check if stopID has switched the direction of stops(the sequence changes rapidly)
                        //and remember the sequence right after the jump
                        {
                            if (pattern.equalsIgnoreCase("C")
                                    || pattern.equalsIgnoreCase("D")) {
                                int pre = -1, cur = -1;
                                // Example: sequences 10, 11, 12, 30 give |30 - 12| = 18 > 3, so
                                // alwaysBackSeq becomes 30 and the scan ends.
                                for (int ii = 0; ii < networkIDs2.length; ii++) {
                                    String[] curIDs = networkIDs2[ii].split("\\|");
                                    cur = Integer.parseInt(curIDs[1]);
                                    if (pre != -1) {
                                        if (Math.abs(cur - pre) > 3) {//if jump 4
                                            alwaysBackSeq = cur;
                                            break;
                                        }
                                    }
                                    pre = cur;
                                }
                            }
                        }
                        {
                            // The first entry's sequence becomes the start and the last entry's
                            // the end; a parse failure inside the try leaves the earlier value,
                            // which is -1 at first.
                            String[] curIDs = networkIDs2[0].split("\\|");
                            try {
                                starts = Integer.parseInt(curIDs[1]);
                            } catch (Exception e) {

                            }
                        }
                        {
                            String[] curIDs = networkIDs2[networkIDs2.length - 1]
                                    .split("\\|");
                            try {
                                ends = Integer.parseInt(curIDs[1]);
                            } catch (Exception e) {

                            }
                        }
                        break;
                    }
                }
                // Reached only when the stop had no network IDs. A and B give up at the first such
                // stop, while other patterns count it and try the next one.
                if ((pattern.equals("A") || pattern.equals("B"))) {//no network ID found, stop searching
                    break;
                } else {
                    backSteps_start++;
                }
            }
        }
        // The start search found nothing under A or B, so it is repeated with the opposite
        // pattern, using the same walk-back and first/last parsing.
        if (starts == -1 && (pattern.equals("A") || pattern.equals("B")))
        {// retry the start with the opposite pattern
            String newpattern = pattern.equals("A") ? "B" : "A";
            boolean isFirstWalking = (busBusRouteResult == null) ? false
                    : ((GGBusRouteResultStep) listStops.get(0)).isWalk();
            for (i = isFirstWalking ? 1 : 0; i < listStops.size(); i++) {
                GGBusRouteStop stop = (GGBusRouteStop) listStops.get(i);
                isWalking = (busBusRouteResult == null) ? false
                        : ((GGBusRouteResultStep) listStops.get(i)).isWalk();
                if (!isWalking) {
                    String networkIDs = activity.networkIDTable
                            .getRouteNetworkIDs(routeno, Integer.toString(stop
                                    .getSid()), newpattern);
                    if (networkIDs.length() > 0) // has networkID
                    {
                        String[] networkIDs2 = networkIDs.split(",");
                        if (backSteps_end > 0) {
                            String curid = Integer.toString(stop.getSid());
                            for (int ii = backSteps_end; ii > 0; ii--) {
                                String curID = activity.networkIDTable
                                        .getKeyByNext(routeno, curid, newpattern);
                                if (curID.length() > 0) {
                                    String[] curIDs = curID.split("\\|");
                                    curid = curIDs[1];
                                } else {
                                    break;
                                }
                            }
                            networkIDs = activity.networkIDTable
                                    .getRouteNetworkIDs(routeno, curid,
                                            newpattern);
                            networkIDs2 = networkIDs.split(",");
                        }

                        {
                            String[] curIDs = networkIDs2[0].split("\\|");
                            try {
                                starts = Integer.parseInt(curIDs[1]);
                            } catch (Exception e) {

                            }
                        }
                        {
                            String[] curIDs = networkIDs2[networkIDs2.length - 1]
                                    .split("\\|");
                            try {
                                ends = Integer.parseInt(curIDs[1]);
                            } catch (Exception e) {

                            }
                        }
                        break;
                    } else {
                        if (newpattern.equals("A") || newpattern.equals("B")) {//no network ID found, stop searching
                            break;
                        } else {
                            backSteps_start++;
                        }
                    }

                }
            }
            // From here on the opposite pattern is used for the end search and is the one
            // returned, even if this retry also found no start.
            pattern = newpattern;
        }
        {//ends
            // The end search begins one step before the last riding step; with 6 steps and a
            // walking last step, endIndexStep goes 5, 4, 3.
            isWalking = (busBusRouteResult == null) ? false
                    : ((GGBusRouteResultStep) listStops.get(endIndexStep)).isWalk();
            if (isWalking) endIndexStep--;
            endIndexStep--;
        }
        // With endIndexStep at 0 or below, the end from the start search is kept. Otherwise ends
        // is reset and stops are scanned backwards down to index 1. Index 0 is never examined
        // here, and walking steps are not skipped.
        if (endIndexStep > 0) {
            ends = -1;
            for (i = endIndexStep; i > 0; i--) {
                GGBusRouteStop stop = (GGBusRouteStop) listStops.get(i);
                String networkIDs = activity.networkIDTable.getRouteNetworkIDs(
                        routeno, Integer.toString(stop.getSid()), pattern);
                if (networkIDs.length() > 0) // has networkID
                {
                    String[] networkIDs2 = networkIDs.split(",");
                    // Mirror of the start walk-back: move forward backSteps_end links with
                    // getKeyByPrevious, so the end reflects the stops skipped after this one.
                    if (backSteps_end > 0) {
                        String curid = Integer.toString(stop.getSid());
                        for (int ii = backSteps_end; ii > 0; ii--) {
                            String nextstr = activity.networkIDTable
                                    .getKeyByPrevious(routeno, curid, pattern);
                            if (nextstr.length() > 0) {
                                String[] curIDs = nextstr.split("\\|");
                                curid = curIDs[1];
                            } else {
                                break;
                            }
                        }
                        networkIDs = activity.networkIDTable.getRouteNetworkIDs(
                                routeno, curid, pattern);
                        networkIDs2 = networkIDs.split(",");
                    }

                    String[] curIDs = networkIDs2[networkIDs2.length - 1]
                            .split("\\|");
                    try {
                        ends = Integer.parseInt(curIDs[1]);
                    } catch (Exception e) {
                        ends = -1;
                    }
                    break;
                } else {
                    backSteps_end++;
                }
            }
        }

        // prefer the sequence after a direction jump when it lies closer to the end
        if (alwaysBackSeq != -1) {
            int badDIFF = Math.abs(ends - starts), correctDIFF = Math.abs(ends
                    - alwaysBackSeq);
            if (badDIFF > correctDIFF)
                return Integer.toString(alwaysBackSeq) + "," + ends + ","
                        + pattern;
        }
        return Integer.toString(starts) + "," + ends + "," + pattern;

    }

    /**
     * Polls once a second while any of the three tables is not ready; an interrupted sleep is
     * ignored and the wait simply continues.
     */
    @Override
    public void run() {
        while (!(activity.routeTable.bIsReady()
                && activity.route_shapes.bReady && activity.networkIDTable
                .bIsReady())) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {

            }

        }
        {
            // With no features showing, getStops is called on the selected direction and its
            // return value is discarded.
            if (GeoGuide.getInstance().getShowingFeatures() == null) {
                GGBusRouteDirection direction = GeoGuide.getInstance().getSelectedBusRouteDirection();
                if (direction != null) direction.getStops();
            }
        }
        String[] routeNos = route.split(",");

        List<Graphic> listGraphics = new ArrayList<Graphic>();
        int r = 127, g = 17, b = 17;
        // Line width grows with screen density and shrinks as the map resolution grows, capped at
        // 20; e.g. density 2 and resolution 0.25 give 8.
        float zoom = (float) (activity.getResources().getDisplayMetrics().density / activity.mapView
                .getResolution());
        if (zoom > 20)
            zoom = 20;
        GGBusRouteResult busBusRouteResult = GeoGuide.getInstance().getSelectedBusRouteResult();

        GGBusRouteDirection direction = GeoGuide.getInstance().getSelectedBusRouteDirection();

        SpatialReference sr = GeoGuide.getSpatialReference();
        for (int index = 0; index < routeNos.length; index++) {
            PointCollection myPoints = new PointCollection(sr);
            {
                // The first route is dark blue (17,17,153). Later routes cycle on (index - 1) & 3:
                // 0 gives a random red, 1 a random green and 2 a random blue, each 127 to 253, and
                // 3 gives the fixed dark blue again. Index is decremented and restored around the
                // switch, so route 5 gets red like route 1.
                if (index == 0) {
                    r = 17;
                    g = 17;
                    b = 153;
                } else {
                    index--;
                    switch ((index & 3)) {
                        case 0:
                            g = 17;
                            b = 17;
                            r = rnd.nextInt(127) + 127;
                            break;
                        case 1:
                            b = 17;
                            r = 17;
                            g = rnd.nextInt(127) + 127;
                            break;
                        case 2:
                            b = rnd.nextInt(127) + 127;
                            g = 17;
                            r = 17;
                            break;
                        default:
                            b = 153;
                            g = 17;
                            r = 17;
                            break;
                    }
                    index++;
                }
            }

            String pattern = null;

            // For a busBusRouteResult
            if (busBusRouteResult != null)
            {
                // Route results are matched to route numbers by position, so the result's routes
                // and routeNos must share the same order.
                List<GGBusRouteResultStep> listStops1 = busBusRouteResult.getRoutes().get(index).getSteps();
                {
                    // The direction comes from the first step. When it is absent, the fallbacks
                    // try the route's direction at this index, then the step at this index, then
                    // position 0 of each, logging and moving on past any exception.
                    pattern = listStops1.get(0).getDirection();
                    if (pattern == null) {
                        try {

                            pattern = busBusRouteResult.getRoutes().get(index).getRoute().getDirections().get(index).getDirection();
                            Log.v("HERE", "route" + busBusRouteResult.getRoutes().get(index).getRno());
                        } catch (Exception e) {
                            Log.v("DSCC", "route" + routeNos[index] + ", " + e.toString());
                        }
                        if (pattern == null) {
                            try {
                                pattern = busBusRouteResult.getRoutes().get(index).getSteps().get(index).getDirection();
                            } catch (Exception e) {
                                Log.v("DSCC", "*route" + routeNos[index] + ", " + e.toString());
                            }
                        }
                        if (pattern == null) {
                            try {

                                pattern = busBusRouteResult.getRoutes().get(index).getRoute().getDirections().get(0).getDirection();
                            } catch (Exception e) {
                                Log.v("DSCC", "route" + routeNos[index] + ", " + e.toString());
                            }
                            if (pattern == null) {
                                try {
                                    pattern = busBusRouteResult.getRoutes().get(index).getSteps().get(0).getDirection();
                                } catch (Exception e) {
                                    Log.v("DSCC", "*route" + routeNos[index] + ", " + e.toString());
                                }
                            }
                        }
                    }
                }

                if (pattern != null) {
                    String startEndSeq = getStartEndSeq(busBusRouteResult,
                            listStops1, routeNos[index], pattern,
                            index == routeNos.length - 1);
                    // The fields are start, end and the possibly switched pattern. The range is
                    // ordered low to high before use, and a -1 on either side means nothing is
                    // drawn for this route.
                    String[] startEndSeqs = startEndSeq.split(",");
                    int starts = Integer.parseInt(startEndSeqs[0]);
                    int ends = Integer.parseInt(startEndSeqs[1]);
                    pattern = startEndSeqs[2];
                    if (starts > ends) {
                        int tmp = starts;
                        starts = ends;
                        ends = tmp;
                    }
                    if (starts != -1 && ends != -1) {
                        {
                            String[] networkIDs2 = activity.networkIDTable
                                    .getRouteAllNetworkIDs(routeNos[index],
                                            pattern).split(",");
                            // Each entry is id|sequence. For every segment whose sequence lies
                            // within the range, the shapes of all matching route table records are
                            // appended to this route's single point collection.
                            for (int j = 0; j < networkIDs2.length; j++) {

                                String[] aggregateNetworkIDs = networkIDs2[j]
                                        .split("\\|");
                                int aggregateNetworkID_Id = Integer
                                        .parseInt(aggregateNetworkIDs[1]);
                                if (aggregateNetworkID_Id >= starts
                                        && aggregateNetworkID_Id <= ends) {

                                    List<Integer> list = activity.routeTable
                                            .getRecords("NETWORK_ID",
                                                    aggregateNetworkIDs[0]);
                                    for (int k = 0; k < list.size(); k++) {
                                        GGUtil.addPoints(myPoints,
                                                activity.route_shapes.m_ObjList.get(list.get(k)));
                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                // With no route result, every network segment of the selected direction is drawn,
                // with no range filter.
                pattern = direction.getDirection();
                String[] networkIDs2 = activity.networkIDTable
                        .getRouteAllNetworkIDs(routeNos[index], pattern)
                        .split(",");
                for (int j = 0; j < networkIDs2.length; j++) {
                    String[] aggregateNetworkIDs = networkIDs2[j].split("\\|");
                    List<Integer> list = activity.routeTable
                            .getRecords("NETWORK_ID", aggregateNetworkIDs[0]);
                    for (int k = 0; k < list.size(); k++) {
                        GGUtil.addPoints(myPoints,
                                activity.route_shapes.m_ObjList.get(list.get(k)));
                    }

                }
            }

            {
                // One polyline per route number, added even when no points were collected.
                Graphic g1 = new Graphic(new Polyline(myPoints, sr),
                        new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                                Color.rgb(r, g, b), zoom));

                listGraphics.add(g1);

            }
        }
        // Graphics are added to the map layer on the UI thread, so they are handed over there as
        // one batch.
        activity.runOnUiThread(new GGBusModule.AddBusRouteTask(activity, listGraphics));

    }

}
