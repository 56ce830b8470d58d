// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): the window of a MapView: its Map and the traffic flag.
package com.yandex.mapkit.map;

public class MapWindow {
    private final Map map = new Map();
    private boolean trafficVisible;

    public Map getMap() {
        return map;
    }

    public boolean isTrafficVisible() {
        return trafficVisible;
    }

    public void setTrafficVisible(boolean visible) {
        trafficVisible = visible;
    }
}
