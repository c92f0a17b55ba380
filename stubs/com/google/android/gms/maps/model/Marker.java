/*
 * Stand-in for com.google.android.gms.maps.model.Marker of play-services-maps 19.0.0, whose real
 * body forwards every call to the Google Play services app. This one keeps the marker's state in a
 * MarkerOptions of its own, which the stand-in map view draws, and tells its map when it changes or
 * is removed.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public class Marker {

    private final MarkerOptions state;
    private final Runnable changed;
    private final Consumer<Marker> removed;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by the stand-in GoogleMap.addMarker, from a copy of the options. */
    public Marker(MarkerOptions options, Runnable changed, Consumer<Marker> removed) {
        state = new MarkerOptions()
                .position(options.getPosition())
                .icon(options.getIcon())
                .anchor(options.getAnchorU(), options.getAnchorV())
                .rotation(options.getRotation())
                .flat(options.isFlat())
                .alpha(options.getAlpha())
                .zIndex(options.getZIndex())
                .visible(options.isVisible())
                .draggable(options.isDraggable())
                .title(options.getTitle());
        this.changed = changed;
        this.removed = removed;
    }

    /** The stand-in's own: the marker's current state, for the map view that draws it. */
    public MarkerOptions getOptions() {
        return state;
    }

    public LatLng getPosition() {
        return state.getPosition();
    }

    public void setPosition(LatLng position) {
        state.position(position);
        changed.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        state.icon(icon);
        changed.run();
    }

    public void setAnchor(float anchorU, float anchorV) {
        state.anchor(anchorU, anchorV);
        changed.run();
    }

    public void setRotation(float rotation) {
        state.rotation(rotation);
        changed.run();
    }

    public void setVisible(boolean visible) {
        state.visible(visible);
        changed.run();
    }

    public void setDraggable(boolean draggable) {
        state.draggable(draggable);
    }

    public void setTitle(String title) {
        state.title(title);
        changed.run();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        changed.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        removed.accept(this);
    }
}
