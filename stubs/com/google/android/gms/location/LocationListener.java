package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location listener (see LocationServices): Android's own listener, so that
 * LocationManager hands each fix straight to onLocationChanged.
 */
public interface LocationListener extends android.location.LocationListener {
}
