/*
 * Tests GeometryBounds.boundsOf and GeometryCoordinates.polygonCoordinates on GeoJSON shapes: a
 * line, a polygon with a hole, a multipolygon, a point and a nested collection. Each bounds array
 * reads {min longitude, min latitude, max longitude, max latitude}.
 */
package app.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GeometryBoundsTest {

    /**
     * A closed 4 by 3 rectangle of five positions, whose last repeats the first.
     */
    private static final List<Point> OUTER = Arrays.asList(Point.fromLngLat(0, 0), Point.fromLngLat(4, 0),
            Point.fromLngLat(4, 3), Point.fromLngLat(0, 3), Point.fromLngLat(0, 0));
    /**
     * A closed triangle of four positions inside OUTER, so it never widens the polygon's bounds.
     */
    private static final List<Point> HOLE = Arrays.asList(Point.fromLngLat(1, 1), Point.fromLngLat(2, 1),
            Point.fromLngLat(2, 2), Point.fromLngLat(1, 1));

    @Test
    public void boundsOfEachGeometryKind() {
        Polygon polygon = Polygon.fromLngLats(Arrays.asList(OUTER, HOLE));
        LineString line = LineString.fromLngLats(Arrays.asList(Point.fromLngLat(10, 5), Point.fromLngLat(-3, 7)));
        // The line's ends (10, 5) and (-3, 7) give west -3, south 5, east 10, north 7.
        assertArrayEquals(new double[]{-3, 5, 10, 7}, GeometryBounds.boundsOf(line), 0);
        assertArrayEquals(new double[]{0, 0, 4, 3}, GeometryBounds.boundsOf(polygon), 0);
        assertArrayEquals(new double[]{0, 0, 4, 3},
                GeometryBounds.boundsOf(MultiPolygon.fromPolygon(polygon)), 0);
        assertArrayEquals(new double[]{2, 2, 2, 2}, GeometryBounds.boundsOf(Point.fromLngLat(2, 2)), 0);
        List<Geometry> children = Arrays.asList(line, GeometryCollection.fromGeometries(
                Collections.singletonList(Point.fromLngLat(20, -1))));
        // The point (20, -1) in the inner collection pushes east to 20 and south to -1.
        assertArrayEquals(new double[]{-3, -1, 20, 7},
                GeometryBounds.boundsOf(GeometryCollection.fromGeometries(children)), 0);
    }

    @Test
    public void ringsKeepOrDropTheirClosingPosition() {
        Polygon polygon = Polygon.fromLngLats(Arrays.asList(OUTER, HOLE));
        // With true each ring's closing position is dropped, 4 + 3 = 7; with false it is kept, 5 +
        // 4 = 9.
        assertEquals(7, GeometryCoordinates.polygonCoordinates(polygon, true).size());
        assertEquals(9, GeometryCoordinates.polygonCoordinates(polygon, false).size());
        // With closings dropped, index 4 is the hole's first position.
        assertEquals(Point.fromLngLat(1, 1), GeometryCoordinates.polygonCoordinates(polygon, true).get(4));
    }
}
