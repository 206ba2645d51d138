// Stand-in for Google Play services Maps' MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Unlike Maps' MarkerOptions, this has no getters.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }
}
