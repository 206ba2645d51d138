// Stand-in for Google Play services Maps' Marker: kept in the list of the map that added it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;
    private final Runnable changed;

    // Called by the GoogleMap stand-in, which keeps its markers in owner and redraws on changed.
    public Marker(List<Marker> owner, MarkerOptions options, Runnable changed) {
        this.owner = owner;
        this.options = options;
        this.changed = changed;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    /** The drawable resource of the icon, 0 if none (stand-in only). */
    public int getIconResource() {
        return options.icon == null ? 0 : options.icon.resId;
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }
}
