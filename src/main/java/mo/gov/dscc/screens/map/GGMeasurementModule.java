/*
 * Lets the user measure a distance along a line, or the area of a polygon, by tapping vertices on
 * the map. A tap either appends a vertex or selects an existing vertex or midpoint. After a
 * selection, the next tap moves that vertex or inserts a new one after the midpoint. Each edit
 * pushes a snapshot onto undoStack, and every change ends in refresh. refresh clears both
 * measurement layers, redraws the shape, midpoints and vertices, updates the buttons and
 * recomputes the geodesic result in the unit chosen in Settings. onViewCreate must run before
 * refresh or setType, since both use the buttons and labels it looks up.
 */
package mo.gov.dscc.screens.map;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.util.AnimationUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.UIUtil;

public class GGMeasurementModule {

    /**
     * Values for type; any other value makes refresh show no result.
     */
    static final int TYPE_DISTANCE = 0;
    static final int TYPE_AREA = 1;
    private MapActivity activity;
    private View topBar;
    private View bottomBar;
    private Button distanceButton;
    private Button areaButton;
    private Button measurementUnitButton;
    private ImageButton backButton;
    private ImageButton undoButton;
    private ImageButton deleteVertexButton;
    private ImageButton clearButton;
    ViewGroup resultViewGroup;
    private TextView resultLabel;
    private TextView unitLabel;
    /**
     * Index of the selected midpoint or vertex; for a midpoint, the new vertex is inserted at
     * index + 1.
     */
    private int insertingindex;
    /**
     * midPointSelected and vertexSelected are not set together: onSingleTap tests midpoints first
     * and skips vertices when a midpoint is hit.
     */
    boolean midPointSelected = false;
    /**
     * Rebuilt by drawMidPoints on every refresh; onSingleTap hit-tests taps against this list.
     */
    private ArrayList<Point> midPoints = new ArrayList<Point>(); //midpoint between each two points (actual points)
    private ArrayList<Point> points = new ArrayList<Point>(); // vertices of the measured shape
    /**
     * Snapshots of points taken after each edit. The top entry matches the current shape, so undo
     * pops it and restores the one below.
     */
    private ArrayList<EditingStates> undoStack = new ArrayList<EditingStates>();
    private boolean vertexSelected = false;
    private boolean active;
    private int type;

    GGMeasurementModule(MapActivity _activity) {
        activity = _activity;
    }

    /**
     * Closes the vertices into a polygon, simplifies it and uses the absolute geodesic area, so
     * the result is never negative. The symbol and number format come from the Config entry for
     * the Settings area unit, falling back to no symbol and "#,###,###". A null collection or any
     * exception blanks the result.
     */
    private void calculateArea(PointCollection polyline) {
        if (polyline == null) {
            setResult(null, null);
        } else {
            try {
                Polygon polygon = new Polygon(polyline);
                polygon = (Polygon) GeometryEngine.simplify(polygon);

                LinearUnit areaUnit = Settings.getAreaUnit();
                LinearUnit areaUnit2 = Settings.getAreaUnit2();
                double area = Math.abs(GeometryEngine.areaGeodetic(polygon, areaUnit2, GeodeticCurveType.GEODESIC));
                Map<String, Object> unitInfo = Config.getAreaUnitInfo(areaUnit.getUnitId());

                String symbol = MapUtil.getString(unitInfo, "symbol", "");
                String format = MapUtil.getString(unitInfo, "decimalFormat", "#,###,###");

                setResult(StringUtil.formatDouble(area, format), symbol);
            } catch (Exception e) {
                Log.e("DSCC", "Failed to calculate distance", e);
                setResult(null, null);
            }
        }
    }

    /**
     * Measures the geodesic length of the open line through the vertices in the Settings distance
     * unit. The value is formatted with that unit's Config symbol and pattern. A null collection
     * or any exception clears the result instead.
     */
    private void calculateDistance(PointCollection polyline) {
        if (polyline == null) {
            setResult(null, null);
        } else {

            try {
                LinearUnit unit = Settings.getDistanceUnit();
                Map<String, Object> unitInfo = Config.getDistanceUnitInfo(unit.getUnitId());

                String symbol = MapUtil.getString(unitInfo, "symbol", "");
                String format = MapUtil.getString(unitInfo, "decimalFormat", "#,###,###");

                double length = GeometryEngine.lengthGeodetic(new Polyline(polyline), unit, GeodeticCurveType.GEODESIC);
                setResult(StringUtil.formatDouble(length, format), symbol);
            } catch (Exception e) {
                Log.e("DSCC", "Failed to calculate distance", e);
                setResult(null, null);
            }
        }
    }

    /**
     * Empties the shape and the selection. clearUndo also drops the history, and refreshAfter
     * redraws. setActive(false) passes true for both. The clear button keeps the history, so undo
     * still works after clearing: with points A,B and stack [[A],[A,B]], clear and then undo
     * leaves [A].
     */
    private void clear(boolean clearUndo, boolean refreshAfter) {
        if (clearUndo) {
            undoStack.clear();
        }

        points.clear();
        midPoints.clear();
        midPointSelected = false;
        vertexSelected = false;
        insertingindex = 0;

        if (refreshAfter) {
            refresh();
        }
    }

    /**
     * Recomputes one midpoint per consecutive vertex pair by averaging their coordinates. For
     * areas it adds a closing midpoint between the last and first vertex. Example:
     * (0,0),(4,2),(4,6) give (2,1) and (4,4) for distance, plus (2,3) for area. The selected
     * midpoint gets a size-20 marker and the rest size 15.
     */
    private void drawMidPoints() {
        if (activity.measurementLayerEditing == null)
            return;

        SpatialReference sp = activity.getSpatialReference();
        Graphic graphic = null;


        // Cleared first so that with fewer than two vertices no midpoints remain to be hit-tested.
        midPoints.clear();
        if (points.size() > 1) {
            for (int i = 1; i < points.size(); i++) {
                double x = (points.get(i - 1).getX()
                        + points.get(i).getX()) / 2;
                double y = (points.get(i - 1).getY()
                        + points.get(i).getY()) / 2;
                midPoints.add(new Point(x, y, sp));
            }
            if (type == TYPE_AREA) {
                double x = (points.get(0).getX()
                        + points.get(points.size() - 1).getX()) / 2;
                double y = (points.get(0).getY()
                        + points.get(points.size() - 1).getY()) / 2;
                midPoints.add(new Point(x, y, sp));
            }

            int c = 0;
            for (Point pt : midPoints) {
                if (midPointSelected
                        && insertingindex == c)

                    graphic = new Graphic(pt, new SimpleMarkerSymbol(
                            SimpleMarkerSymbol.Style.CIRCLE, 0xFFFF0000, 20));
                else
                    graphic = new Graphic(pt, new SimpleMarkerSymbol(
                            SimpleMarkerSymbol.Style.CIRCLE, 0xFF00FF00, 15));
                activity.measurementLayerEditing.getGraphics().add(graphic);
                c++;
            }
        }
    }

    /**
     * Needs at least two vertices; with fewer, or with no editing layer, it returns null and
     * refresh then shows no result. It draws a line for distance or a filled polygon for area, and
     * returns the point collection for the calculation step.
     */
    private PointCollection drawPolyline() {
        if (activity.measurementLayerEditing == null)
            return null;

        if (points.size() <= 1)
            return null;

        PointCollection polyline = new PointCollection(activity.mapView.getSpatialReference());

        // Both branches add the vertices in list order; only the later ones are logged at verbose
        // level.
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                polyline.add(points.get(0));
            } else {
                polyline.add(points.get(i));
                Log.v("DSCC", "i=" + i + " x=" + points.get(i).getX() + ", y=" + points.get(i).getY());
            }
        }

        SpatialReference sp = activity.getSpatialReference();
        Graphic graphic = null;

        if (type == TYPE_DISTANCE) {
            graphic = new Graphic(new Polyline(polyline, sp), new SimpleLineSymbol(
                    SimpleLineSymbol.Style.SOLID, 0xFF000000, 4));
        } else {
            SimpleFillSymbol fillSymbol = new SimpleFillSymbol(
                    SimpleFillSymbol.Style.SOLID, 0x64FFFF00, new SimpleLineSymbol(
                    SimpleLineSymbol.Style.SOLID, 0xFF000000, 4));
            graphic = new Graphic(new Polygon(polyline, sp), fillSymbol);
        }

        activity.measurementLayerEditing.getGraphics().add(graphic);
        return polyline;
    }

    /**
     * The selected vertex and ordinary vertices go on the editing layer. When nothing is selected,
     * the last vertex is drawn on measurementLayer instead, marking the point a newly tapped
     * vertex connects to. All markers are size 20, and only their colour differs.
     */
    private void drawVertices() {

        if (activity.measurementLayerEditing == null)
            return;

        if (activity.measurementLayer == null)
            return;

        int c = 0;
        Graphic graphic = null;
        for (Point pt : points) {
            Point p = activity.ensureSpatialReference(pt);
            if (vertexSelected && c == insertingindex) {
                graphic = new Graphic(p, new SimpleMarkerSymbol(
                        SimpleMarkerSymbol.Style.CIRCLE, 0xFFFF0000, 20));
                activity.measurementLayerEditing.getGraphics().add(graphic);
            } else {

                if (c == points.size() - 1
                        && !midPointSelected && !vertexSelected) {
                    graphic = new Graphic(p, new SimpleMarkerSymbol(
                            SimpleMarkerSymbol.Style.CIRCLE, 0xFFFF0000, 20));
                    activity.measurementLayer.getGraphics().add(graphic);
                } else {
                    graphic = new Graphic(p, new SimpleMarkerSymbol(
                            SimpleMarkerSymbol.Style.CIRCLE, -0x1000000, 20));
                    activity.measurementLayerEditing.getGraphics().add(graphic);
                }
            }
            c++;
        }


    }

    public int getType() {
        return type;
    }

    /**
     * Switching type keeps the vertices and redraws them as a line or a polygon, and the button
     * selection follows the type. Needs the buttons that onViewCreate sets.
     */
    public void setType(int type) {
        this.type = type;

        if (type == TYPE_DISTANCE) {
            distanceButton.setSelected(true);
            areaButton.setSelected(false);
        } else {
            distanceButton.setSelected(false);
            areaButton.setSelected(true);
        }

        refresh();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Showing the tools retitles the bars, closes any open callout and slides the bars in over 250
     * ms. Hiding them slides the bars out and wipes both the shape and the undo history.
     */
    public void setActive(boolean active) {
        this.active = active;

        activity.layout.setLayout(null, active, null);

        if (active) {
            UIUtil.setText(activity, R.id.measurementTitleLabel, Strings.getString("menu.measurement"));
            UIUtil.setText(activity, R.id.measurementTypeDistanceButton, Strings.getString("common.measurement.distance"));
            UIUtil.setText(activity, R.id.measurementTypeAreaButton, Strings.getString("common.measurement.area"));
            activity.callout.removeCallout();
            AnimationUtil.slideDownAndFadeIn(topBar, 250);
            AnimationUtil.slideUpAndFadeIn(bottomBar, 250);
        } else {
            AnimationUtil.slideUpAndFadeOut(topBar, 250);
            AnimationUtil.slideDownAndFadeOut(bottomBar, 250);
            clear(true, true);
        }
    }

    /**
     * Applies a pending selection to the tapped point. After midpoint i, the point is inserted at
     * i + 1: with [A,B,C] and midpoint 0 selected, the list becomes [A,P,B,C]. For a vertex, the
     * list is rebuilt with that one entry replaced. Either way a snapshot is pushed. Both flags
     * are then reset so the next tap starts fresh. With no selection, the points stay unchanged.
     */
    private void movePoint(Point pt) {
        if (midPointSelected) {
            //insert a new vertex after the selected mid point
            points.add(insertingindex + 1, pt);
            undoStack.add(new EditingStates(points, midPointSelected,
                    vertexSelected, insertingindex));
        } else if (vertexSelected) {
            //move this vertex point
            ArrayList<Point> nPoints = new ArrayList<Point>();
            for (int i = 0; i < points.size(); i++) {
                if (i == insertingindex) {
                    nPoints.add(pt);
                } else {
                    nPoints.add(points.get(i));
                }
            }
            points.clear();
            points.addAll(nPoints);
            undoStack.add(new EditingStates(points, midPointSelected,
                    vertexSelected, insertingindex));

        }
        midPointSelected = false;
        vertexSelected = false;
    }

    /**
     * The item id is the unit id from the menu built in onCreateUnitContextMenu. An id with no
     * Config entry is consumed without any change. A known id is saved in Settings, and refresh
     * recomputes the result in that unit. Only a type other than distance or area passes the item
     * on to the activity.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        Log.i("DSCC", "Menu item " + id + " clicked");

        if (type == TYPE_AREA) {
            Map<String, Object> unitInfo = Config.getAreaUnitInfo(id);

            if (unitInfo == null) {
                return true;
            }

            Settings.setAreaUnitId(id);

            refresh();

            return true;
        }

        if (type == TYPE_DISTANCE) {
            Map<String, Object> unitInfo = Config.getDistanceUnitInfo(id);

            if (unitInfo == null) {
                return true;
            }

            Settings.setDistanceUnitId(id);

            refresh();

            return true;
        }

        return activity.onOptionsItemSelected(item);
    }

    /**
     * Lists the Config units for the current type. Each entry must be a map with a nonzero SRUnit
     * and a name for the current language (key "name_" plus the language code), or it is skipped.
     * Items use the unit id as their item id, so onContextItemSelected can look it up, and the
     * current unit is shown checked.
     */
    public void onCreateUnitContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        List<Object> units = null;

        int groupId = 0;

        int currentId = 0;

        if (type == TYPE_DISTANCE) {
            groupId = 2009;
            menu.setGroupCheckable(groupId, true, true);
            menu.setHeaderTitle(Strings.getString("common.units"));
            units = Config.getDistanceUnitInfoList();
            currentId = Settings.getDistanceUnitId();
        } else if (type == TYPE_AREA) {
            groupId = 2008;
            menu.setGroupCheckable(groupId, true, true);
            menu.setHeaderTitle(Strings.getString("common.units"));
            units = Config.getAreaUnitInfoList();
            currentId = Settings.getAreaUnitId();
        } else {
            return;
        }

        if (units != null) {
            int order = 0;

            for (Object unitItem : units) {
                if (!(unitItem instanceof Map)) {
                    continue;
                }

                @SuppressWarnings("unchecked")
                Map<String, Object> unitInfo = (Map<String, Object>) unitItem;

                int unitId = MapUtil.getInt(unitInfo, "SRUnit", 0, null);

                if (unitId == 0) {
                    continue;
                }

                String name = MapUtil.getString(unitInfo, "name_" + Settings.getLanguageCode(), null);

                if (name == null) {
                    continue;
                }

                // order++ keeps the menu in Config list order, counting only the entries actually
                // added.
                MenuItem item = menu.add(groupId, unitId, order++, name);
                item.setCheckable(true);
                item.setChecked(currentId == unitId);
            }
        }
    }

    /**
     * With a selection pending, the tap becomes the moved or inserted point. Otherwise the screen
     * coordinates are hit-tested against midpoints first, then against vertices. A miss on both
     * appends the map point as a new vertex. A tap that only selects pushes no snapshot; the
     * refresh just shows the highlight.
     */
    public void onSingleTap(android.graphics.Point pt, Point mapPoint) {
        if (midPointSelected || vertexSelected) {
            // already selected a point to move
            movePoint(mapPoint);
        } else {
            // not select any point to move
            int v = MapActivity.getSelectedIndex(pt.x, pt.y, midPoints, activity.mapView);
            if (v != -1) {
                midPointSelected = true;
                insertingindex = v;
            }
            if (!midPointSelected) {
                v = MapActivity.getSelectedIndex(pt.x, pt.y, points, activity.mapView);
                if (v != -1) {
                    vertexSelected = true;
                    insertingindex = v;
                }
            }
            if (!midPointSelected && !vertexSelected) {
                //no selection inside map: add new vertex
                points.add(mapPoint);
                undoStack.add(new EditingStates(points, midPointSelected,
                        vertexSelected, insertingindex));
            }
        }
        refresh();
    }

    /**
     * Must run before any other call that touches these views. The bars start hidden. Registering
     * the result group for a context menu lets the unit button open it. Measurement starts in
     * distance mode.
     */
    public void onViewCreate() {
        active = false;

        topBar = activity.findViewById(R.id.measurementTopBar);
        topBar.setVisibility(View.GONE);

        bottomBar = activity.findViewById(R.id.measurementBottomBar);
        bottomBar.setVisibility(View.GONE);

        resultViewGroup = (ViewGroup) activity.findViewById(R.id.measurementResultGroup);
        resultLabel = (TextView) activity.findViewById(R.id.measurementResultLabel);
        unitLabel = (TextView) activity.findViewById(R.id.measurementUnitLabel);

        activity.registerForContextMenu(resultViewGroup);

        setMeasurementUnitButton((Button) activity.findViewById(R.id.measurementUnitButton));
        setBackButton((ImageButton) activity.findViewById(R.id.measurementBackButton));
        setDistanceButton((Button) activity.findViewById(R.id.measurementTypeDistanceButton));
        setAreaButton((Button) activity.findViewById(R.id.measurementTypeAreaButton));
        setUndoButton((ImageButton) activity.findViewById(R.id.measurementUndoButton));
        setDeleteVertexButton((ImageButton) activity.findViewById(R.id.measurementDeleteVertexButton));
        setClearButton((ImageButton) activity.findViewById(R.id.measurementClearButton));

        setType(TYPE_DISTANCE);

        refresh();
    }

    /**
     * Both layers are cleared first because every draw call adds graphics. drawPolyline runs first
     * because it supplies the collection used for the result. Distance needs two vertices and area
     * needs three; with fewer, the result is hidden. Delete is disabled while a midpoint is
     * selected.
     */
    public void refresh() {

        if (activity.measurementLayer != null) {
            activity.measurementLayer.getGraphics().clear();
        }

        if (activity.measurementLayerEditing != null) {
            activity.measurementLayerEditing.getGraphics().clear();
        }

        PointCollection polyline = drawPolyline();

        drawMidPoints();

        drawVertices();

        clearButton.setEnabled(points.size() > 0);

        deleteVertexButton.setEnabled(points.size() > 0 && !midPointSelected);

        undoButton.setEnabled(undoStack.size() > 0);

        if (type == TYPE_DISTANCE) {

            if (points.size() > 1) {
                calculateDistance(polyline);
            } else {
                setResult(null, null);
            }

        } else if (type == TYPE_AREA) {

            if (points.size() > 2) {
                calculateArea(polyline);
            } else {
                setResult(null, null);
            }

        } else {
            setResult(null, null);
        }
    }

    public void setAreaButton(Button areaButton) {
        this.areaButton = areaButton;

        if (areaButton == null) {
            return;
        }

        areaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType(TYPE_AREA);
            }
        });
    }

    public void setBackButton(ImageButton backButton) {
        this.backButton = backButton;

        if (backButton == null) {
            return;
        }

        backButton.setOnClickListener(v -> setActive(false));
    }

    public void setClearButton(ImageButton clearButton) {
        this.clearButton = clearButton;

        if (clearButton == null) {
            return;
        }

        clearButton.setOnClickListener(v -> clear(false, true));
    }

    public void setDeleteVertexButton(ImageButton deleteVertexButton) {
        this.deleteVertexButton = deleteVertexButton;

        if (deleteVertexButton == null) {
            return;
        }

        // With no selection the last vertex is removed; with one, the selected vertex is removed
        // if its index is in range. The selection is then cleared and a snapshot of the new list
        // is pushed.
        deleteVertexButton.setOnClickListener(v -> {
            if (!vertexSelected) {
                if (points.size() > 0) {
                    points.remove(points.size() - 1);
                }
            } else {
                if (insertingindex >= 0 && points.size() > insertingindex) {
                    points.remove(insertingindex);
                }
            }

            midPointSelected = false;
            vertexSelected = false;

            undoStack.add(new EditingStates(points, false, false, insertingindex));

            refresh();
        });
    }

    public void setDistanceButton(Button distanceButton) {
        this.distanceButton = distanceButton;

        if (distanceButton == null) {
            return;
        }

        distanceButton.setOnClickListener(v -> setType(TYPE_DISTANCE));
    }

    public void setMeasurementUnitButton(Button measurementUnitButton) {
        this.measurementUnitButton = measurementUnitButton;

        if (measurementUnitButton == null) {
            return;
        }

        // Opens the unit menu registered on resultViewGroup; does nothing if that group was not
        // found.
        measurementUnitButton.setOnClickListener(v -> {
            if (resultViewGroup == null) {
                return;
            }

            activity.openContextMenu(resultViewGroup);
        });
    }

    /**
     * A null or empty unit hides the whole result group, which is how refresh and the calculators
     * blank the display.
     */
    public void setResult(String resultText, String unitText) {
        resultLabel.setText(resultText);
        unitLabel.setText(unitText);

        if (unitText == null || unitText.length() == 0) {
            resultViewGroup.setVisibility(View.GONE);
        } else {
            resultViewGroup.setVisibility(View.VISIBLE);
        }
    }

    public void setUndoButton(ImageButton undoButton) {
        this.undoButton = undoButton;

        if (undoButton == null) {
            return;
        }

        // Pops the snapshot of the current state and restores the new top entry, taking the
        // points, selection state and index from it. If the stack is empty after popping, the
        // points are cleared and insertingindex goes back to 0. Example: tapping A and then B
        // pushes [A] and [A,B], and one undo leaves [A].
        undoButton.setOnClickListener(v -> {
            if (undoStack.size() == 0) {
                return;
            }

            undoStack.remove(undoStack.size() - 1);
            EditingStates curEditingState = null;

            if (undoStack.size() > 0) {
                curEditingState = undoStack.get(undoStack.size() - 1);
            }

            points.clear();
            if (curEditingState != null) {
                points.addAll(curEditingState.points);
            }

            midPointSelected = curEditingState != null&& curEditingState.midpointselected1;
            vertexSelected = curEditingState != null&& curEditingState.vertexSelected;
            insertingindex = curEditingState != null ? curEditingState.insertingIndex : 0;

            refresh();
        });
    }

    /**
     * One undo entry. The constructor copies the list's entries into its own list, so later edits
     * to points leave the snapshot unchanged.
     */
    class EditingStates {
        boolean midPointSelected = false;
        protected boolean midpointselected1;
        ArrayList<Point> points = new ArrayList<Point>();
        boolean vertexSelected = false;
        int insertingIndex;

        public EditingStates(ArrayList<Point> p, boolean mid,
                             boolean vertex, int index) {
            points.addAll(p);
            midPointSelected = mid;
            vertexSelected = vertex;
            insertingIndex = index;
        }
    }

}
