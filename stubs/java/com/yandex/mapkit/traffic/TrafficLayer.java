// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): the traffic switch, kept on its map window (MapView.isTrafficVisible()).
package com.yandex.mapkit.traffic;

import com.yandex.mapkit.map.MapWindow;

public class TrafficLayer {
    private final MapWindow mapWindow;

    public TrafficLayer(MapWindow mapWindow) {
        this.mapWindow = mapWindow;
    }

    public boolean isTrafficVisible() {
        return mapWindow.isTrafficVisible();
    }

    public void setTrafficVisible(boolean visible) {
        mapWindow.setTrafficVisible(visible);
    }
}
