// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): told when a map object is tapped.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    boolean onMapObjectTap(MapObject mapObject, Point point);
}
