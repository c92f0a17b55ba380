/*
 * Stand-in for com.google.android.gms.maps.model.Polyline of play-services-maps 19.0.0, whose real
 * body forwards every call to the Google Play services app. This one keeps the line's points and
 * look, which the stand-in map view draws in the line's colour (style spans are not drawn: the
 * served PolylineOptions gives them to nobody but the Play services app), and tells its map when it
 * changes or is removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {

    private final Runnable changed;
    private final Consumer<Polyline> removed;
    private List<LatLng> points;
    private List<PatternItem> pattern;
    private final int color;
    private final float width;
    private final float zIndex;
    private final boolean visible;

    /** Made by the stand-in GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options, Runnable changed, Consumer<Polyline> removed) {
        points = new ArrayList<>(options.getPoints());
        pattern = options.getPattern();
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        this.changed = changed;
        this.removed = removed;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed.run();
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        changed.run();
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        removed.accept(this);
    }
}
