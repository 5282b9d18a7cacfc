// Stand-in for the listener of the location helper library DiscoverFragment uses (it reached the
// app only under obfuscated names): what LocationHelper reports.
package com.location.helper;

import android.location.Location;

public interface LocationHelperListener {
    /** A new fix (the last known one first, then updates). */
    void onLocationChanged(Location location);

    /** Location cannot be had: no permission, or location is (or was turned) off. */
    void onLocationCancelled();

    /** Location is on (found on at start, or turned on). */
    void onLocationOn();
}
