// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): a plain view that draws no map and keeps what the code sets: placemarks
// (getMap().getMapObjects().getPlacemarks()), camera position and the traffic flag.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends View {
    private final MapWindow mapWindow = new MapWindow();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public Map getMap() {
        return mapWindow.getMap();
    }

    public boolean isTrafficVisible() {
        return mapWindow.isTrafficVisible();
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
