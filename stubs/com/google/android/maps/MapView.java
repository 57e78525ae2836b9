// Stand-in for the Google Maps add-on's MapView (com.google.android.maps), which no build here
// can have: a plain View with no map tiles. It fills itself with a plain background and draws its
// overlays on it, through a Mercator Projection around its centre and zoom level.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private static final int BACKGROUND = 0xffe8e4dc;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;

    /**
     * The key is the maps key the add-on asked for; the stand-in loads nothing with it.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * The stand-in has no zoom buttons to show, so there is nothing to switch.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    void setZoomLevel(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        long when = getDrawingTime();
        boolean again = false;
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            // Only the pass with shadow false runs, unlike the add-on's MapView, which first draws
            // each overlay with shadow true.
            again |= overlay.draw(canvas, this, false, when);
        }
        if (again) {
            invalidate();
        }
    }

    /**
     * Offers the touch to the overlays, top one first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> list = new ArrayList<Overlay>(overlays);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
