// Stand-in for the ArcGIS Runtime SDK's map view (not served by any registry; the SDK is a
// renderer, which is not rebuilt): a plain Android view that keeps its map, graphics overlays,
// callout, location display and viewpoint (a centre and map units per pixel), converts between
// screen and map positions, and identifies the features of its feature layers near a screen
// point. It draws nothing.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.concurrent.ResultFuture;
import com.esri.arcgisruntime.internal.geometry.GeometryMath;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.GeoElement;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    /** Half the width of the Web Mercator world, in metres. */
    private static final double WORLD_HALF_WIDTH = 20037508.342789244;

    private ArcGISMap map;
    private final List<GraphicsOverlay> graphicsOverlays = new ArrayList<>();
    private final Callout callout = new Callout(this);
    private final LocationDisplay locationDisplay = new LocationDisplay(this);
    private Point center;
    private double unitsPerPixel = Double.NaN;
    private Geometry pendingGeometry;
    private double pendingPadding;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcGISMap getMap() {
        return map;
    }

    public void setMap(ArcGISMap map) {
        this.map = map;
        if (map != null && map.getLoadStatus() == LoadStatus.NOT_LOADED) {
            map.loadAsync();
        }
    }

    public List<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    public Callout getCallout() {
        return callout;
    }

    public LocationDisplay getLocationDisplay() {
        return locationDisplay;
    }

    /** The map's spatial reference once the map has loaded, else null. */
    public SpatialReference getSpatialReference() {
        return map != null && map.getLoadStatus() == LoadStatus.LOADED ? map.getSpatialReference() : null;
    }

    public void pause() {
        locationDisplay.pause();
    }

    public void resume() {
        locationDisplay.resume();
    }

    /**
     * The SDK's dispose also frees the view's rendering resources; this stub only stops the
     * location display and dismisses the callout.
     */
    public void dispose() {
        locationDisplay.stop();
        callout.dismiss();
    }

    private boolean hasViewpoint() {
        return getSpatialReference() != null && getWidth() > 0 && getHeight() > 0;
    }

    private Point centerPoint() {
        SpatialReference spatialReference = getSpatialReference();
        return center == null ? new Point(0, 0, spatialReference) : (Point) GeometryEngine.project(center, spatialReference);
    }

    private double resolution() {
        if (Double.isNaN(unitsPerPixel)) {
            double worldWidth = getSpatialReference().getWkid() == 4326 ? 360 : 2 * WORLD_HALF_WIDTH;
            unitsPerPixel = worldWidth / getWidth();
        }
        return unitsPerPixel;
    }

    /** The map area the view shows, or null before the map has loaded and the view has a size. */
    public Polygon getVisibleArea() {
        if (!hasViewpoint()) {
            return null;
        }
        PointCollection corners = new PointCollection(getSpatialReference());
        corners.add(screenToLocation(new android.graphics.Point(0, 0)));
        corners.add(screenToLocation(new android.graphics.Point(getWidth(), 0)));
        corners.add(screenToLocation(new android.graphics.Point(getWidth(), getHeight())));
        corners.add(screenToLocation(new android.graphics.Point(0, getHeight())));
        return new Polygon(corners);
    }

    public Point screenToLocation(android.graphics.Point screenPoint) {
        if (!hasViewpoint()) {
            return null;
        }
        Point c = centerPoint();
        double res = resolution();
        return new Point(c.getX() + (screenPoint.x - getWidth() / 2.0) * res,
                c.getY() - (screenPoint.y - getHeight() / 2.0) * res, getSpatialReference());
    }

    /**
     * Package-private in this stub; the SDK's MapView offers locationToScreen publicly.
     */
    android.graphics.Point locationToScreen(Point location) {
        if (!hasViewpoint()) {
            return null;
        }
        Point p = (Point) GeometryEngine.project(location, getSpatialReference());
        Point c = centerPoint();
        double res = resolution();
        return new android.graphics.Point((int) Math.round(getWidth() / 2.0 + (p.getX() - c.getX()) / res),
                (int) Math.round(getHeight() / 2.0 - (p.getY() - c.getY()) / res));
    }

    void panBy(float dx, float dy) {
        if (hasViewpoint()) {
            Point c = centerPoint();
            double res = resolution();
            center = new Point(c.getX() + dx * res, c.getY() - dy * res, c.getSpatialReference());
        }
    }

    /**
     * The centre is set at once and the future is already done with true; the SDK animates to the
     * new centre and completes the future when that navigation ends, with false if it is
     * interrupted.
     */
    public ListenableFuture<Boolean> setViewpointCenterAsync(Point point) {
        center = point;
        return ResultFuture.completed(true);
    }

    /** Shows the geometry's extent with the padding (pixels) around it. */
    public ListenableFuture<Boolean> setViewpointGeometryAsync(Geometry geometry, double padding) {
        if (!hasViewpoint()) {
            pendingGeometry = geometry;
            pendingPadding = padding;
        } else {
            fit(geometry, padding);
        }
        return ResultFuture.completed(true);
    }

    private void fit(Geometry geometry, double padding) {
        Envelope extent = GeometryEngine.project(geometry, getSpatialReference()).getExtent();
        center = extent.getCenter();
        double width = Math.max(1, getWidth() - 2 * padding);
        double height = Math.max(1, getHeight() - 2 * padding);
        double res = Math.max(extent.getWidth() / width, extent.getHeight() / height);
        if (res > 0) {
            unitsPerPixel = res;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingGeometry != null && hasViewpoint()) {
            fit(pendingGeometry, pendingPadding);
            pendingGeometry = null;
        }
    }

    /**
     * The features of the map's loaded, visible feature layers within the tolerance (pixels) of
     * the screen point, at most maximumResults per layer.
     */
    public ListenableFuture<List<IdentifyLayerResult>> identifyLayersAsync(android.graphics.Point screenPoint, double tolerance,
            boolean returnPopupsOnly, int maximumResults) {
        List<IdentifyLayerResult> results = new ArrayList<>();
        Point location = screenToLocation(screenPoint);
        if (location == null) {
            return ResultFuture.completed(results);
        }
        // Features are matched by the distance from their geometry, not from their drawn symbol,
        // and only feature layers are searched. returnPopupsOnly is ignored, whereas the SDK's
        // identify tests drawn symbols, covers other layer types and honours that flag.
        double reach = tolerance * resolution();
        try {
            for (Layer layer : new ArrayList<>(map.getOperationalLayers())) {
                if (!(layer instanceof FeatureLayer) || layer.getLoadStatus() != LoadStatus.LOADED || layer.getOpacity() <= 0) {
                    continue;
                }
                // Blocks the calling thread until the query ends, so the returned future is
                // already done; the SDK's identify runs in the background.
                FeatureQueryResult features = ((FeatureLayer) layer).getFeatureTable().queryFeaturesAsync(new QueryParameters()).get();
                List<GeoElement> found = new ArrayList<>();
                for (Feature feature : features) {
                    Geometry geometry = feature.getGeometry();
                    if (found.size() < maximumResults && geometry != null && !geometry.isEmpty()
                            && GeometryMath.distance(location, GeometryEngine.project(geometry, getSpatialReference())) <= reach) {
                        found.add(feature);
                    }
                }
                if (!found.isEmpty()) {
                    results.add(new IdentifyLayerResult(found));
                }
            }
        } catch (Exception e) {
            return ResultFuture.failed(e);
        }
        return ResultFuture.completed(results);
    }
}
