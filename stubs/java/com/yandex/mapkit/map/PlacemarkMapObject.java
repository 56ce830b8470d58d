// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): a point with a view; tap() hands a tap to its listeners as a user's tap would.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.List;

public class PlacemarkMapObject extends MapObject {
    private final Point geometry;
    private final ViewProvider view;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    PlacemarkMapObject(Point geometry, ViewProvider view) {
        this.geometry = geometry;
        this.view = view;
    }

    public Point getGeometry() {
        return geometry;
    }

    public ViewProvider getView() {
        return view;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    /** Hands a tap to the listeners until one handles it; returns whether one did. */
    public boolean tap() {
        for (MapObjectTapListener listener : new ArrayList<>(tapListeners)) {
            if (listener.onMapObjectTap(this, geometry)) {
                return true;
            }
        }
        return false;
    }
}
