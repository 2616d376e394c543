// Stand-in for the Google Maps v1 add-on's Overlay (com.google.android.maps), which no registry
// serves: a layer that a MapView draws over its (here absent) tiles and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap on the map at this point; true when the overlay has handled it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
