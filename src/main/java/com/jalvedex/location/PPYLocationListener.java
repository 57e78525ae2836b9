/*
 * Tracks the device position for a set of subscriber objects and pushes each accepted fix to them.
 * register() adds a subscriber, seeds a position from each enabled provider's last known fix and
 * requests live updates with this object as the callback; unregister() stops updates once the last
 * subscriber leaves, and pause()/resume() remember which subscribers to bring back. Every
 * candidate fix, seeded or live, passes through updateLocation, which keeps the better one in
 * mLastLocation and forwards it to web view controllers as a JavaScript call and to game engines
 * as scaled integers. getAddress turns a fix into a comma-joined address with Geocoder.
 */
package com.jalvedex.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.game.GameEngine;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.PPYWebViewController;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class PPYLocationListener implements LocationListener {

    public static final long SLOW_LOCATION_UPDATE_MIN_TIME = 5 * 60 * 1000;
    public static final long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 50;
    /**
     * Zero time and zero distance ask each provider for updates as often as it produces them;
     * these are the values register passes.
     */
    public static final long LOCATION_UPDATE_MIN_TIME = 0;
    public static final long LOCATION_UPDATE_MIN_DISTANCE = 0;
    /**
     * A fix counts as fresh when its timestamp is at most 300000 ms, five minutes, behind the wall
     * clock.
     */
    public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 5 * 60 * 1000;

    public static PPYLocationListener instance = null;
    private Location mLastLocation;
    public Activity _context = null;
    public Activity getActivity(){ return _context;}

    /**
     * Lazily creates the one shared listener, so every subscriber shares the same stored position
     * and provider registrations.
     */
    public static PPYLocationListener getInstance(){
        if(instance == null){
            instance = new PPYLocationListener();
        }
        return instance;
    }

    /**
    * Updates the location when it should be updated,
    * based on the age and accuracy of the new and the last location.
    */
    private void updateLocation(Location loc){
        // The first non-null fix is accepted whatever its age or accuracy; a null fix is ignored
        // in both branches.
        if (loc != null && mLastLocation == null) {
            onBestLocationChanged(loc);
        } else {
            if (loc != null) {

                long now = (new Date()).getTime();
                long lastLocationUpdateDelta = (now - mLastLocation.getTime());
                long locationUpdateDelta = (now - loc.getTime());
                boolean isNewer;
                // isNewer and isNewerOld say whether the new and the stored fix are each within
                // five minutes of now, not which of the two is more recent.
                isNewer = locationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
                boolean isNewerOld;
                isNewerOld = lastLocationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;

                boolean isMoreAccurate = false;
                boolean hasAccuracyInfo;
                // With no accuracy on either fix, isMoreAccurate stays false and only the
                // freshness rule below can accept the new fix.
                hasAccuracyInfo = loc.hasAccuracy() || mLastLocation.hasAccuracy();

                if (hasAccuracyInfo) {
                    // Has one location more accuracy information?
                    if (loc.hasAccuracy() && !mLastLocation.hasAccuracy()) {
                        isMoreAccurate = true;
                    } else if (!loc.hasAccuracy() && mLastLocation.hasAccuracy()) {
                        isMoreAccurate = false;
                    } else {
                        // getAccuracy is a radius in metres, so the smaller value wins and a tie
                        // counts as more accurate.
                        isMoreAccurate = loc.getAccuracy() <= mLastLocation.getAccuracy();
                    }
                }

                // Example: stored fix 10 min old at 20 m, new fix 1 min old at 50 m; it is not
                // more accurate, but it is fresh and the stored one is stale, so the else branch
                // accepts it; had the stored fix been 2 min old, the new one would be dropped.
                if (hasAccuracyInfo && isMoreAccurate && isNewer) {
                    onBestLocationChanged(loc);
                } else {
                    if (isNewer && !isNewerOld) {
                        onBestLocationChanged(loc);
                    }
                }
            }
        }
    }


    /**
     * listening holds current subscribers and pause holds those taken off by pause(); objects that
     * are neither web view controllers nor game engines are kept but get no callbacks.
     */
    private Vector listening = new Vector();
    private Vector pause = new Vector();
    public synchronized void register(Object obj){
        if(listening.indexOf(obj) == -1){
            if(pause.indexOf(obj) != -1){
                pause.remove(obj);
            }
            // Adding the object before seeding means the last known fixes below are already
            // delivered to it through onBestLocationChanged.
            listening.add(obj);
            // Needs EntryActivity.instance to be set, or this line throws.
            LocationManager mLocationManager = (LocationManager) EntryActivity.instance.getSystemService(Context.LOCATION_SERVICE);
            long updateMinTime = LOCATION_UPDATE_MIN_TIME;
            long updateMinDistance = LOCATION_UPDATE_MIN_DISTANCE;
            if (obj instanceof PPYWebViewController) {
                ((PPYWebViewController)obj).resumeMylocation();
            }
            // getProviders(true) returns only enabled providers; each is seeded with its last
            // known fix and then asked for live updates, while a repeat register of an object
            // already listening does nothing.
            List<String> providers = mLocationManager.getProviders(true);
            for (int i = 0; i < providers.size(); i++) {
                String provider= providers.get(i);
                if (mLocationManager.isProviderEnabled(provider)) {
                    updateLocation(mLocationManager.getLastKnownLocation(provider));
                }
                mLocationManager.requestLocationUpdates(provider, updateMinTime, updateMinDistance, this);
            }
        }
    }

    /**
     * Only objects recorded by pause() are re-registered, so resume cannot add a new subscriber.
     */
    public void resume(Object obj){
        if(pause.indexOf(obj) != -1){
            this.register(obj);
        }
    }

    /**
     * An object that is not listening is not recorded, so a later resume leaves it off.
     */
    public void pause(Object obj){
        if(listening.indexOf(obj) != -1 && pause.indexOf(obj) == -1){
            pause.add(obj);
        }
        this.unregister(obj);
    }

    public synchronized void unregister(Object obj){
        if(listening.indexOf(obj) != -1){
            listening.remove(obj);
            LocationManager mLocationManager = (LocationManager) EntryActivity.instance.getSystemService(Context.LOCATION_SERVICE);
            // Updates for every provider stop once no other object is listening.
            if (listening.isEmpty())
                mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Returns the last accepted fix, null until one arrives.
     */
    public Location getPosition(){
        return mLastLocation;
    }

    public String getCurrentAddress(){
        return getAddress(getPosition());
    }

    /**
     * Runs one Geocoder lookup on the calling thread and joins the first address's lines with ",
     * ", e.g. a max line index of 1 gives "line0, line1"; returns "" when no address is found or
     * an IOException is thrown.
     */
    public String getAddress(Location p){
        String add = "";
        Geocoder geoCoder = new Geocoder( EntryActivity.instance.getBaseContext(), Locale.getDefault());
        try {
            List<Address> addresses = geoCoder.getFromLocation(p.getLatitude(), p.getLongitude(), 1);
            if (addresses.size() > 0) {
                // getMaxAddressLineIndex() is the last index, not the count
                int len = addresses.get(0).getMaxAddressLineIndex() + 1;
                for (int index=0; index < len; index++) {
                    add += addresses.get(0).getAddressLine(index);
                    if(index != len-1){
                        add += ", ";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            LogUtils.i("Map view get addess:%s", add);
            // any other failure is swallowed and the partial address returned
            return add;
        }
    }

    private void onBestLocationChanged(Location loc){
        if (loc != null) {
            // Stored before notifying, so getPosition already returns this fix inside subscriber
            // callbacks.
            mLastLocation = loc;
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            for (int i=0; i<listening.size();i++) {
                // Web controllers get the coordinates as strings in a client_updatePosition
                // JavaScript call; game engines get them times 1e6 and truncated to int, e.g.
                // latitude 12.5 becomes 12500000.
                if( listening.get(i) instanceof PPYWebViewController){
                    ((PPYWebViewController)listening.get(i)).callJS(LangUtils.format("client_updatePosition('%s','%s')",lat+"",lng+""));
                }
                else if(listening.get(i) instanceof GameEngine){
                    ((GameEngine) listening.get(i)) .onPositionChanged((int)(lat*1e6),(int)(lng*1e6));
                }
            }
        }

    }

    @Override
    public void onLocationChanged(Location loc) {
        // Live fixes from every requested provider pass the same acceptance rules as the seeded
        // ones.
        updateLocation(loc);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Shown for whichever provider is disabled, since the provider name is not checked.
        EntryActivity.instance.showInfo("Gps Disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
