// Stand-in for the Yandex MapKit library, which no registry serves (the real one draws maps from a
// remote service): how a camera move is animated (ignored: a move takes effect at once).
package com.yandex.mapkit;

public final class Animation {
    public enum Type {
        SMOOTH
    }

    public Animation(Type type, float duration) {
    }
}
