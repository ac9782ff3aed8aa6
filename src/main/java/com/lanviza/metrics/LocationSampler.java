package com.lanviza.metrics;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports position, accuracy and visible satellite count. The data comes from updateLocation() and
 * a GPS status listener, and sample() sends only when something changed.
 */
public class LocationSampler extends Sampler {

    private static final String LAT_KEY = "lat";
    private static final String LONG_KEY = "long";
    private static final String ACCURACY_KEY = "accuracy";
    private static final String SAT_COUNT_KEY = "satCount";

    private LocationManager locationManager;
    private GpsStatus gpsStatus = null;

    // location state
    private double latitude=0, longitude=0;
    private float accuracy = 0;
    private int satelliteCount = 0;

    private double lastLatitude = 0, lastLongitude = 0;
    private float lastAccuracy = 0;
    private int lastSatCount = 0;

    private boolean listening = false;

    public LocationSampler(EventQueue sink, LocationManager locationManager) {
        super(sink);
        this.locationManager = locationManager;
    }

    /**
     * Only satellite status events refresh the count. getGpsStatus is handed the previous object
     * for reuse.
     */
    private GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                return;
            }

            try {
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                satelliteCount = countSatellites(gpsStatus.getSatellites());
            } catch (Exception e) {
                // ignored
            }
        }



        private int countSatellites(Iterable<GpsSatellite> satellites) {
            int count = 0;
            // Counts every satellite the status lists, whether used in a fix or not.
            for (@SuppressWarnings("unused") GpsSatellite satellite: satellites) {
                count++;
            }
            return count;
        }
    };

    private void registerListener() {
        // Registered once, on the first location update, so the count stays 0 until a location
        // arrives.
        if (!listening) {
            locationManager.addGpsStatusListener(statusListener);
            listening = true;
        }
    }

    private boolean errorLogged = false;

    public void updateLocation(Location location) {
        try {
            // update location state
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            // A location without accuracy stores 0.
            this.accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;

            // update satellite count
            registerListener();
        } catch (Exception e) {
            // Only the first failure is logged.
            if (!errorLogged) {
                Log.e(LogTags.TAG, "Error in onLocationChange", e);
                errorLogged = true;
            }
        }
    }

    /**
     * Copies current values into the last fields as a side effect, so a second call without new
     * data returns false. A reading equal to the initial zeros, e.g. 0,0 with no accuracy or
     * satellites, is never reported.
     */
    private boolean hasChanged() {
        boolean changed = false;

        if (lastLatitude != latitude) {
            changed = true;
            lastLatitude = latitude;
        }

        if (lastLongitude != longitude) {
            changed = true;
            lastLongitude = longitude;
        }

        if (lastAccuracy != accuracy) {
            changed = true;
            lastAccuracy = accuracy;
        }

        if (lastSatCount != satelliteCount) {
            changed = true;
            lastSatCount = satelliteCount;
        }

        return changed;
    }

    @Override
    public void sample() {
        if (!hasChanged()) {
            return;
        }

        // All values go out as doubles, the satellite count included.
        Map<String, Double> extras = new HashMap<String, Double>(4);

        extras.put(LAT_KEY, lastLatitude);
        extras.put(LONG_KEY, lastLongitude);
        extras.put(ACCURACY_KEY, Double.valueOf(lastAccuracy));
        extras.put(SAT_COUNT_KEY, Double.valueOf(lastSatCount));

        Event locationEvent = new Event(Event.GPS, extras);
        getSink().addEvent(locationEvent);
    }

}
