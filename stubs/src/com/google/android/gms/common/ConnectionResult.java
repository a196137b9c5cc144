// Stand-in for Play Services' ConnectionResult (why a connection to Play Services failed).
package com.google.android.gms.common;

public class ConnectionResult {
}
