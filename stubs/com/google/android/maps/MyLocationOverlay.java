// Stand-in for the Google Maps add-on's MyLocationOverlay (com.google.android.maps): an overlay
// that listens to the enabled location providers while enabled, marks the last fix on the map
// and runs the waiting first-fix jobs when the first fix comes. It has no compass.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixJobs = new ArrayList<Runnable>();
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
    }

    /**
     * Listens to every enabled provider; false when none is enabled.
     */
    public synchronized boolean enableMyLocation() {
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
        return !providers.isEmpty();
    }

    public synchronized void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    /**
     * The stand-in has no compass, so there is nothing to switch off.
     */
    public void disableCompass() {
    }

    /**
     * Runs the job now when a fix is known (true); otherwise keeps it for the first fix (false).
     */
    public boolean runOnFirstFix(Runnable job) {
        synchronized (this) {
            if (lastFix == null) {
                firstFixJobs.add(job);
                return false;
            }
        }
        job.run();
        return true;
    }

    public synchronized Location getLastFix() {
        return lastFix;
    }

    /**
     * The last fix as a point, or null before the first fix.
     */
    public synchronized GeoPoint getMyLocation() {
        return lastFix == null ? null : toGeoPoint(lastFix);
    }

    @Override
    public void onLocationChanged(Location location) {
        List<Runnable> jobs;
        synchronized (this) {
            lastFix = location;
            jobs = new ArrayList<Runnable>(firstFixJobs);
            firstFixJobs.clear();
        }
        for (Runnable job : jobs) {
            job.run();
        }
        mapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = getLastFix();
        if (!shadow && fix != null) {
            drawMyLocation(canvas, mapView, fix, toGeoPoint(fix), mapView.getDrawingTime());
        }
    }

    /**
     * Marks the fix with a blue dot; subclasses may draw their own mark.
     */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Point p = mapView.getProjection().toPixels(myLocation, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff3070e0);
        canvas.drawCircle(p.x, p.y, 8, paint);
    }

    private static GeoPoint toGeoPoint(Location location) {
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }
}
