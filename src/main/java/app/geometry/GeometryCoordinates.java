/*
 * Flattens GeoJSON geometries into one ordered list of Point objects. Each public method creates a
 * fresh list and passes it to a private add method, which appends the geometry's positions in
 * nesting order, so the caller owns the returned list and may change it. The polygon variants can
 * drop the last position of every ring through excludeClosing. The point, multipoint and line
 * variants copy every position as is.
 */
package app.geometry;

import androidx.annotation.NonNull;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import java.util.ArrayList;
import java.util.List;

public final class GeometryCoordinates {
    @NonNull
    public static List<Point> lineStringCoordinates(@NonNull LineString lineString) {
        List<Point> coordinates = new ArrayList<>();
        addLineStringCoordinates(coordinates, lineString);
        return coordinates;
    }

    @NonNull
    public static List<Point> multiLineStringCoordinates(@NonNull MultiLineString multiLineString) {
        List<Point> coordinates = new ArrayList<>();
        addMultiLineStringCoordinates(coordinates, multiLineString);
        return coordinates;
    }

    @NonNull
    public static List<Point> multiPointCoordinates(@NonNull MultiPoint multiPoint) {
        List<Point> coordinates = new ArrayList<>();
        addMultiPointCoordinates(coordinates, multiPoint);
        return coordinates;
    }

    @NonNull
    public static List<Point> multiPolygonCoordinates(@NonNull MultiPolygon multiPolygon,
                                                      @NonNull boolean excludeClosing) {
        List<Point> coordinates = new ArrayList<>();
        addMultiPolygonCoordinates(coordinates, multiPolygon, excludeClosing);
        return coordinates;
    }

    @NonNull
    public static List<Point> pointCoordinates(@NonNull Point point) {
        List<Point> coordinates = new ArrayList<>();
        addPointCoordinates(coordinates, point);
        return coordinates;
    }

    @NonNull
    public static List<Point> polygonCoordinates(@NonNull Polygon polygon,
                                                 @NonNull boolean excludeClosing) {
        List<Point> coordinates = new ArrayList<>();
        addPolygonCoordinates(coordinates, polygon, excludeClosing);
        return coordinates;
    }

    /**
     * The add helpers mutate the list they are given and return that same list. The public callers
     * ignore the return value.
     */
    @NonNull
    private static List<Point> addLineStringCoordinates(@NonNull List<Point> coordinates,
                                                        @NonNull LineString lineString) {
        coordinates.addAll(lineString.coordinates());
        return coordinates;
    }

    @NonNull
    private static List<Point> addMultiLineStringCoordinates(@NonNull List<Point> coordinates,
                                                             @NonNull MultiLineString multiLineString) {
        // Lines are appended one after another in their stored order. coordinates() is called
        // again for every size check and every lookup.
        for (int i = 0; i < multiLineString.coordinates().size(); i++) {
            coordinates.addAll(multiLineString.coordinates().get(i));
        }
        return coordinates;
    }

    @NonNull
    private static List<Point> addMultiPointCoordinates(@NonNull List<Point> coordinates,
                                                        @NonNull MultiPoint multiPoint) {
        coordinates.addAll(multiPoint.coordinates());
        return coordinates;
    }

    @NonNull
    private static List<Point> addMultiPolygonCoordinates(@NonNull List<Point> coordinates,
                                                          @NonNull MultiPolygon multiPolygon,
                                                          @NonNull boolean excludeClosing) {
        // Walks polygons, then the rings inside each polygon, then the positions inside each ring,
        // so the output keeps the GeoJSON nesting order.
        for (int i = 0; i < multiPolygon.coordinates().size(); i++) {
            for (int j = 0; j < multiPolygon.coordinates().get(i).size(); j++) {
                // With excludeClosing, a closed ring of five positions (first equal to last) adds
                // four; without it, all five are added. An empty ring gives a limit of -1, so the
                // inner loop adds nothing.
                for (int k = 0; k < (multiPolygon.coordinates().get(i).get(j).size() - (excludeClosing ? 1 : 0)); k++) {
                    coordinates.add(multiPolygon.coordinates().get(i).get(j).get(k));
                }
            }
        }
        return coordinates;
    }

    @NonNull
    private static List<Point> addPointCoordinates(@NonNull List<Point> coordinates,
                                                   @NonNull Point point) {
        coordinates.add(point);
        return coordinates;
    }

    @NonNull
    private static List<Point> addPolygonCoordinates(@NonNull List<Point> coordinates,
                                                     @NonNull Polygon polygon,
                                                     @NonNull boolean excludeClosing) {
        for (int i = 0; i < polygon.coordinates().size(); i++) {
            // Uses the same rule per ring as the multipolygon walk. Example: an outer ring of 5
            // and a hole of 4 give 7 points when excludeClosing is true, and 9 when it is false.
            for (int j = 0; j < (polygon.coordinates().get(i).size() - (excludeClosing ? 1 : 0)); j++) {
                coordinates.add(polygon.coordinates().get(i).get(j));
            }
        }
        return coordinates;
    }
}
