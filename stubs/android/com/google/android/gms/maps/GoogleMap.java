// Stand-in for Google Maps' GoogleMap: keeps its markers and camera position; nothing is drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers and the camera position in memory; nothing is drawn, and setMyLocationEnabled is
 * ignored.
 */
public class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapLongClickListener onMapLongClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = update.zoom;
        if (update.bounds != null) {
            // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0.");
            }
            float density = view.getResources().getDisplayMetrics().density;
            double width = (view.getWidth() - 2 * update.padding) / density / 256;
            double height = (view.getHeight() - 2 * update.padding) / density / 256;
            double lngFraction = (update.bounds.northeast.longitude - update.bounds.southwest.longitude) / 360;
            double latFraction = (mercatorY(update.bounds.northeast.latitude) - mercatorY(update.bounds.southwest.latitude)) / (2 * Math.PI);
            double log2 = Math.log(2);
            // Zoom that fits the bounds, capped at 21: for example, 512 px wide at density 1 with
            // no padding gives 2 world widths; 90° of longitude is 0.25 of the world, so
            // log2(2/0.25)=3, and the smaller of the two axes wins.
            zoom = (float) Math.min(21, Math.min(Math.log(width / lngFraction) / log2, Math.log(height / latFraction) / log2));
        }
        cameraPosition = new CameraPosition(update.target, zoom);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapLoaded());
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    // Not in the real API: how a test sees the markers and does what a user's touch on the map would do.
    public List<Marker> getMarkers() {
        return markers;
    }

    public void performInfoWindowClick(Marker marker) {
        onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public void performLongClick(LatLng latLng) {
        onMapLongClickListener.onMapLongClick(latLng);
    }
}
