// Stand-in for the Google Maps add-on's Overlay (com.google.android.maps): something a MapView
// draws over its background and offers touches to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Draws through the three-argument form; true asks the map to draw again.
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /**
     * True when the overlay used the touch, so the map and the overlays under it don't get it.
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
