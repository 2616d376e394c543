// Stand-in for the Google Maps v1 add-on's MapController (com.google.android.maps), which no
// registry serves: moves and zooms its MapView (at once; there is no animation).
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(zoomLevel, mapView.getMaxZoomLevel()));
        mapView.invalidate();
        return mapView.zoom;
    }
}
