// Stand-in for the Google Maps add-on's MapController (com.google.android.maps): moves and zooms
// the stand-in MapView.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Centres the map on the point at once (the stand-in does not animate).
     */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    /**
     * Returns nothing; the add-on's setZoom returns the new zoom level.
     */
    public void setZoom(int zoomLevel) {
        mapView.setZoomLevel(zoomLevel);
    }
}
