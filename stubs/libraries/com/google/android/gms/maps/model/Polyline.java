// Stand-in for Google Play services Maps' Polyline: keeps its points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private List<LatLng> points;
    private float width = 10;
    private int color = 0xff000000;
    private boolean geodesic;
    private final Runnable changed;

    // Called by the GoogleMap stand-in, which redraws on changed.
    public Polyline(PolylineOptions options, Runnable changed) {
        points = new ArrayList<>(options.points);
        this.changed = changed;
    }

    public void setPoints(List<LatLng> list) {
        points = new ArrayList<>(list);
        changed.run();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setWidth(float w) {
        width = w;
        changed.run();
    }

    public float getWidth() {
        return width;
    }

    public void setColor(int c) {
        color = c;
        changed.run();
    }

    public int getColor() {
        return color;
    }

    public void setGeodesic(boolean g) {
        // Kept only: lines are always drawn straight, whereas the real map follows great circles
        // when this is set.
        geodesic = g;
    }
}
