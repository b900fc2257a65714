// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): writes geometries
// to JSON and reads them back, for the stand-in's geodatabase files:
// {"type": "POINT|ENVELOPE|POLYLINE|POLYGON", "wkid": 4326, "points": [[x, y], ...]}
// (an envelope as its two corners).
package com.esri.arcgisruntime.internal.geometry;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeometryJson {
    private GeometryJson() {
    }

    public static JSONObject toJson(Geometry geometry) throws JSONException {
        JSONObject json = new JSONObject().put("type", geometry.getGeometryType().name());
        if (geometry.getSpatialReference() != null) {
            json.put("wkid", geometry.getSpatialReference().getWkid());
        }
        JSONArray points = new JSONArray();
        if (geometry instanceof Point) {
            points.put(xy(((Point) geometry).getX(), ((Point) geometry).getY()));
        } else if (geometry instanceof Envelope) {
            Envelope envelope = (Envelope) geometry;
            points.put(xy(envelope.getXMin(), envelope.getYMin())).put(xy(envelope.getXMax(), envelope.getYMax()));
        } else {
            for (ImmutablePart part : ((Multipart) geometry).getParts()) {
                for (Point point : part.getPoints()) {
                    points.put(xy(point.getX(), point.getY()));
                }
            }
        }
        return json.put("points", points);
    }

    private static JSONArray xy(double x, double y) throws JSONException {
        return new JSONArray().put(x).put(y);
    }

    public static Geometry fromJson(JSONObject json) throws JSONException {
        SpatialReference spatialReference = json.has("wkid") ? SpatialReference.create(json.getInt("wkid")) : null;
        JSONArray array = json.getJSONArray("points");
        PointCollection points = new PointCollection(spatialReference);
        for (int i = 0; i < array.length(); i++) {
            JSONArray xy = array.getJSONArray(i);
            points.add(new Point(xy.getDouble(0), xy.getDouble(1), spatialReference));
        }
        switch (GeometryType.valueOf(json.getString("type"))) {
            case POINT:
                return points.get(0);
            case ENVELOPE:
                return new Envelope(points.get(0).getX(), points.get(0).getY(), points.get(1).getX(), points.get(1).getY(),
                        spatialReference);
            case POLYLINE:
                return new Polyline(points);
            default:
                return new Polygon(points);
        }
    }
}
