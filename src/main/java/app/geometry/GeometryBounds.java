/*
 * Computes the bounding box of a GeoJSON geometry as a four-element double array. boundsOf
 * dispatches on the concrete type to a per-type method. Each of these flattens the geometry into
 * one list of points through GeometryCoordinates and hands it to computeBounds, which scans the
 * list once for minima and maxima. A GeometryCollection recurses: each child's box becomes its
 * four corners, and the combined corners are bounded like a MultiPoint.
 */
package app.geometry;

import androidx.annotation.NonNull;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import java.util.ArrayList;
import java.util.List;

public final class GeometryBounds {

    public static double[] boundsOf(Geometry geometry) {
        if (geometry instanceof Point) {
            return pointBounds((Point) geometry);
        } else if (geometry instanceof MultiPoint) {
            return multiPointBounds((MultiPoint) geometry);
        } else if (geometry instanceof LineString) {
            return lineStringBounds((LineString) geometry);
        } else if (geometry instanceof MultiLineString) {
            return multiLineStringBounds((MultiLineString) geometry);
        } else if (geometry instanceof Polygon) {
            return polygonBounds((Polygon) geometry);
        } else if (geometry instanceof MultiPolygon) {
            return multiPolygonBounds((MultiPolygon) geometry);
        } else if (geometry instanceof GeometryCollection) {
            List<Geometry> geometries = ((GeometryCollection) geometry).geometries();
            List<Point> points = new ArrayList<>();
            // Each child contributes the four corners of its own bounding box
            for (Geometry geo : geometries) {
                // Recursion handles nested collections at any depth, because a child collection
                // goes through this same branch.
                double[] geoBounds = boundsOf(geo);
                points.add(Point.fromLngLat(geoBounds[0], geoBounds[1]));
                points.add(Point.fromLngLat(geoBounds[2], geoBounds[1]));
                points.add(Point.fromLngLat(geoBounds[2], geoBounds[3]));
                points.add(Point.fromLngLat(geoBounds[0], geoBounds[3]));
            }

            // Bounding the corners gives the same box as bounding every child coordinate, because
            // each child's extreme values appear among its corners. Example: child boxes {0,0,1,1}
            // and {2,-1,3,0} give {0,-1,3,1}. An empty collection yields the untouched infinity
            // array.
            return multiPointBounds(MultiPoint.fromLngLats(points));
        }

        // A null geometry matches no branch and fails here with a NullPointerException from
        // getClass, not with this RuntimeException.
        throw new RuntimeException("Unknown geometry class: " + geometry.getClass());
    }

    public static double[] lineStringBounds(@NonNull LineString lineString) {
        return computeBounds(GeometryCoordinates.lineStringCoordinates(lineString));
    }

    public static double[] multiLineStringBounds(@NonNull MultiLineString multiLineString) {
        return computeBounds(GeometryCoordinates.multiLineStringCoordinates(multiLineString));
    }

    public static double[] multiPointBounds(@NonNull MultiPoint multiPoint) {
        return computeBounds(GeometryCoordinates.multiPointCoordinates(multiPoint));
    }

    public static double[] multiPolygonBounds(MultiPolygon multiPolygon) {
        // Passes false so ring-closing positions are kept. They repeat each ring's first position,
        // so the box comes out the same either way.
        return computeBounds(GeometryCoordinates.multiPolygonCoordinates(multiPolygon, false));
    }

    public static double[] pointBounds(@NonNull Point point) {
        return computeBounds(GeometryCoordinates.pointCoordinates(point));
    }

    public static double[] polygonBounds(@NonNull Polygon polygon) {
        return computeBounds(GeometryCoordinates.polygonCoordinates(polygon, false));
    }

    // Returns {minLongitude, minLatitude, maxLongitude, maxLatitude}
    private static double[] computeBounds(List<Point> points) {
        // Starting at +infinity for the minima and -infinity for the maxima lets the first point
        // overwrite every slot. With no points the array comes back unchanged, with each minimum
        // above its maximum.
        double[] bboxes = new double[]{
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};

        // Example: points (10, 5) and (-3, 7) as (longitude, latitude) give {-3, 5, 10, 7}.
        for (Point point : points) {
            if (bboxes[0] > point.longitude()) {
                bboxes[0] = point.longitude();
            }

            if (bboxes[1] > point.latitude()) {
                bboxes[1] = point.latitude();
            }

            if (bboxes[2] < point.longitude()) {
                bboxes[2] = point.longitude();
            }

            if (bboxes[3] < point.latitude()) {
                bboxes[3] = point.latitude();
            }
        }

        return bboxes;
    }
}
