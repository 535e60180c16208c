// Stand-in for Google Maps' Marker: holds its position, title and tag; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Keeps only position, title and tag; remove deletes it from the owning map's list.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> markers;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.position = options.position;
        this.title = options.title;
        this.markers = markers;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        markers.remove(this);
    }
}
