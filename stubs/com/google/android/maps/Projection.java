// Stand-in for the Google Maps add-on's Projection (com.google.android.maps): turns points into
// the stand-in MapView's pixels and back, with the spherical Mercator projection of a world
// 256 << zoom pixels wide, centred on the map's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double size = worldSize();
        GeoPoint center = mapView.getMapCenter();
        out.x = (int) Math.round(worldX(in, size) - worldX(center, size)) + mapView.getWidth() / 2;
        out.y = (int) Math.round(worldY(in, size) - worldY(center, size)) + mapView.getHeight() / 2;
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double size = worldSize();
        GeoPoint center = mapView.getMapCenter();
        double wx = worldX(center, size) + x - mapView.getWidth() / 2;
        double wy = worldY(center, size) + y - mapView.getHeight() / 2;
        double lon = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    private double worldSize() {
        return 256.0 * (1L << mapView.getZoomLevel());
    }

    private static double worldX(GeoPoint p, double size) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
    }

    private static double worldY(GeoPoint p, double size) {
        // Mercator has no room for the poles: latitudes are held within the square world.
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }
}
