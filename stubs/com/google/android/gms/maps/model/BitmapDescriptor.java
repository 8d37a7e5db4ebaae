// Stand-in for Google Play services' BitmapDescriptor (not served): no marker image is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
