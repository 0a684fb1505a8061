package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (see GoogleApiClient): only the type that the app's
 * OnConnectionFailedListener takes.
 */
public class ConnectionResult {
}
