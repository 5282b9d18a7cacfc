// Stand-in for the location helper library DiscoverFragment uses (it reached the app only under
// obfuscated names), over android.location.LocationManager: start hands on the last known fix and
// then updates from the GPS and network providers; providers turned on or off are reported; when
// location is off at start it opens the system location settings for result
// (REQUEST_LOCATION_SETTINGS), and onActivityResult reads the providers again when the user is back.
package com.location.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationHelper {
    /** Request code of the location settings screen; its result goes to onActivityResult. */
    public static final int REQUEST_LOCATION_SETTINGS = 5;
    /** Request code of the permission request made when asked to request permissions. */
    public static final int REQUEST_LOCATION_PERMISSION = 6;

    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10f;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Activity activity;
    private final boolean requestPermissions;
    private final LocationHelperListener listener;
    private final LocationManager locationManager;
    private boolean receivingUpdates;
    private boolean awaitingSettings;
    /** Whether location was last reported on. */
    private boolean locationOn;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (!locationOn && isLocationEnabled()) {
                locationOn = true;
                listener.onLocationOn();
                Location last = lastKnownLocation();
                if (last != null) {
                    listener.onLocationChanged(last);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (locationOn && !isLocationEnabled()) {
                locationOn = false;
                listener.onLocationCancelled();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * @param requestPermissions whether start asks for the location permission itself when it is
     *                           missing (else it reports onLocationCancelled)
     */
    public LocationHelper(Activity activity, boolean requestPermissions, LocationHelperListener listener) {
        this.activity = activity;
        this.requestPermissions = requestPermissions;
        this.listener = listener;
        this.locationManager = activity == null ? null
                : (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    public void startLocationUpdates() {
        if (activity == null || locationManager == null) {
            return;
        }
        if (!hasPermission()) {
            if (requestPermissions) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_LOCATION_PERMISSION);
            } else {
                listener.onLocationCancelled();
            }
            return;
        }
        try {
            if (!receivingUpdates) {
                for (String provider : PROVIDERS) {
                    if (locationManager.getAllProviders().contains(provider)) {
                        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, updates,
                                Looper.getMainLooper());
                    }
                }
                receivingUpdates = true;
            }
        } catch (SecurityException e) {
            listener.onLocationCancelled();
            return;
        }
        if (isLocationEnabled()) {
            locationOn = true;
            listener.onLocationOn();
            Location last = lastKnownLocation();
            if (last != null) {
                listener.onLocationChanged(last);
            }
        } else {
            locationOn = false;
            askToTurnLocationOn();
        }
    }

    public void stopLocationUpdates() {
        if (receivingUpdates) {
            locationManager.removeUpdates(updates);
            receivingUpdates = false;
        }
        awaitingSettings = false;
    }

    /**
     * The result of the location settings screen. That screen answers RESULT_CANCELED whatever the
     * user did there, so the providers are read again instead of trusting resultCode.
     */
    public void onActivityResult(int resultCode) {
        if (!awaitingSettings) {
            return;
        }
        awaitingSettings = false;
        if (isLocationEnabled()) {
            startLocationUpdates();
        } else {
            listener.onLocationCancelled();
        }
    }

    private void askToTurnLocationOn() {
        awaitingSettings = true;
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_LOCATION_SETTINGS);
        } catch (Exception e) {
            awaitingSettings = false;
            listener.onLocationCancelled();
        }
    }

    private boolean hasPermission() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private boolean isLocationEnabled() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** The newest last known fix of the providers, or null. */
    private Location lastKnownLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for, or no such, provider
            }
        }
        return best;
    }
}
