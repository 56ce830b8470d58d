// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): anything placed on the map.
package com.yandex.mapkit.map;

public abstract class MapObject {
}
