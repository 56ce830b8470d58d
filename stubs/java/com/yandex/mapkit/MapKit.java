// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): makes traffic layers; start/stop do nothing.
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.traffic.TrafficLayer;

public class MapKit {
    MapKit() {
    }

    public TrafficLayer createTrafficLayer(MapWindow mapWindow) {
        return new TrafficLayer(mapWindow);
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
