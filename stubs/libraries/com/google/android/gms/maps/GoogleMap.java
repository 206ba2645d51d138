// Stand-in for Google Play services Maps' GoogleMap: keeps what the app adds (markers, polylines,
// map type, camera) and draws markers and polylines, scaled to fit, into the fragment's plain view.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    View view;
    private final Runnable changed = () -> {
        if (view != null) view.invalidate();
    };

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: the real map shows a my-location layer and needs the location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, changed);
        polylines.add(p);
        changed.run();
        return p;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(markers, options, changed);
        markers.add(m);
        changed.run();
        return m;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        changed.run();
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, unlike the real map, which animates over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** What is on the map (stand-in only, for tests). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 236, 224));
        List<LatLng> all = new ArrayList<>();
        for (Polyline p : polylines) all.addAll(p.getPoints());
        for (Marker m : markers) all.add(m.getPosition());
        if (all.isEmpty()) return;
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (LatLng l : all) {
            minLat = Math.min(minLat, l.latitude);
            maxLat = Math.max(maxLat, l.latitude);
            minLng = Math.min(minLng, l.longitude);
            maxLng = Math.max(maxLng, l.longitude);
        }
        float pad = 40, w = view.getWidth() - 2 * pad, h = view.getHeight() - 2 * pad;
        // Fits every point into the view on a plain linear scale and never reads the camera; the
        // real map draws tiles around the camera in the Mercator projection.
        double scale = Math.min(w / Math.max(maxLng - minLng, 1e-9), h / Math.max(maxLat - minLat, 1e-9));
        float[] xy = new float[2 * all.size()];
        for (int i = 0; i < all.size(); i++) {
            xy[2 * i] = (float) (pad + w / 2 + (all.get(i).longitude - (minLng + maxLng) / 2) * scale);
            xy[2 * i + 1] = (float) (pad + h / 2 - (all.get(i).latitude - (minLat + maxLat) / 2) * scale);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        int i = 0;
        for (Polyline p : polylines) {
            paint.setColor(p.getColor());
            paint.setStrokeWidth(p.getWidth());
            int n = p.getPoints().size();
            for (int k = 1; k < n; k++) {
                canvas.drawLine(xy[2 * (i + k - 1)], xy[2 * (i + k - 1) + 1], xy[2 * (i + k)], xy[2 * (i + k) + 1], paint);
            }
            i += n;
        }
        for (Marker m : markers) {
            int x = (int) xy[2 * i], y = (int) xy[2 * i + 1];
            i++;
            // Markers without an icon are skipped, whereas the real map draws its default pin.
            if (m.getIconResource() == 0) continue;
            Drawable d = view.getResources().getDrawable(m.getIconResource(), null);
            d.setBounds(x - 24, y - 48, x + 24, y);
            d.draw(canvas);
        }
    }
}
