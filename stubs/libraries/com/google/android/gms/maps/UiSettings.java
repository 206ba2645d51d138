// Stand-in for Google Play services Maps' UiSettings: the flags are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton;
    private boolean gestures = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }
}
