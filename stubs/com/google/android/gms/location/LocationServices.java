/*
 * Copies each field of the app's request one for one into a platform GPS request, so tests read
 * interval, fastest interval, displacement and priority back from LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' fused location API, which works only through the Google Play services app on a
 * device. This one hands on to Android's LocationManager and its GPS provider.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.interval)
                    .setMinUpdateIntervalMillis(request.fastestInterval)
                    .setMinUpdateDistanceMeters(request.smallestDisplacement)
                    .setQuality(request.priority)
                    .build();
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, platformRequest,
                    client.getContext().getMainExecutor(), listener);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            manager(client).removeUpdates(listener);
        }
    }
}
