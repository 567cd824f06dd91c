/*
 * Wires the main tool bar's five buttons to map screen actions. onViewCreate needs the activity's
 * views to exist: it looks up the bar and each button by ID and hands each button to its setter.
 * Each setter stores the reference and attaches a click listener that calls back into MapActivity.
 * The stored view is what Layout re-anchors to show or hide the bar.
 */
package mo.gov.dscc.screens.map;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import mo.gov.dscc.R;
import mo.gov.dscc.screens.SettingsActivity;

public class MainToolBar {
    private MapActivity activity;

    MainToolBar(MapActivity activity) {
        this.activity = activity;
    }

    /**
     * Stays null until onViewCreate runs, and Layout skips the tool bar while it is null.
     */
    View view;
    ImageButton measurementButton;
    ImageButton searchButton;
    ImageButton bookmarkButton;
    ImageButton busRouteButton;
    ImageButton settingsButton;

    public void onViewCreate() {
        view = activity.findViewById(R.id.mainToolBar);
        view.setVisibility(View.VISIBLE);

        setMeasurementButton((ImageButton) activity.findViewById(R.id.measurementButton));
        setSearchButton((ImageButton) activity.findViewById(R.id.searchButton));
        setBookmarkButton((ImageButton) activity.findViewById(R.id.bookmarkButton));
        setBusRouteButton((ImageButton) activity.findViewById(R.id.busRouteButton));
        setSettingsButton((ImageButton) activity.findViewById(R.id.settingsButton));
    }

    /**
     * Each setter stores the button even when it is null, so the field mirrors the lookup, but
     * attaches a listener only to a real button.
     */
    public void setBookmarkButton(ImageButton bookmarkButton) {
        this.bookmarkButton = bookmarkButton;
        if (bookmarkButton == null) return;
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showBookmarks();
            }
        });
    }

    public void setBusRouteButton(ImageButton busRouteButton) {
        this.busRouteButton = busRouteButton;
        if (busRouteButton == null) return;
        busRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.bus.showBusInterface(null);
            }
        });
    }

    public void setMeasurementButton(ImageButton measurementButton) {
        this.measurementButton = measurementButton;
        if (measurementButton == null) return;
        measurementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pins and bus stops are cleared before measurement mode starts, so they do not
                // remain on the map during the measurement.
                activity.removeAllPinsAndBusStops();
                activity.measurement.setActive(true);
            }
        });
    }

    public void setSearchButton(ImageButton searchButton) {
        this.searchButton = searchButton;
        if (searchButton == null) return;
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showSearchInterface();
            }
        });
    }

    public void setSettingsButton(ImageButton settingsButton) {
        this.settingsButton = settingsButton;
        if (settingsButton == null) return;
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings open in a separate activity started on top of the map screen.
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            }
        });
    }

}
