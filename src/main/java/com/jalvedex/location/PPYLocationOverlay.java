package com.jalvedex.location;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.jalvedex.base.RR;

/**
 * The user's own position on the web page's map (PPYWebViewController.showMap): follows the
 * location providers while enabled and marks the last fix with the app's "mylocation" image,
 * centred on the point.
 */
public class PPYLocationOverlay extends MyLocationOverlay {
    private final Bitmap marker;

    public PPYLocationOverlay(Activity activity, MapView mapView) {
        super(activity, mapView);
        // Decoded once here and reused on every redraw.
        marker = BitmapFactory.decodeResource(activity.getResources(), RR.drawable("mylocation"));
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        // Converts the fix to screen pixels of the current view. A null out-point makes the
        // projection allocate a new Point.
        Point p = mapView.getProjection().toPixels(myLocation, null);
        // Subtracting half the size centres the image on the fix. A 32x32 marker at pixel (100,
        // 200) is drawn from (84, 184).
        canvas.drawBitmap(marker, p.x - marker.getWidth() / 2, p.y - marker.getHeight() / 2, null);
    }
}
