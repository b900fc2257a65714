// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a table of features. It keeps its features in a FeatureStore and adds, updates, deletes and queries them (by where clause); edits need the table loaded, and a geometry is projected into the table's spatial reference.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.concurrent.ResultFuture;
import com.esri.arcgisruntime.internal.data.FeatureStore;
import com.esri.arcgisruntime.internal.data.LayerRegistry;
import com.esri.arcgisruntime.internal.data.StoredFeature;
import com.esri.arcgisruntime.internal.data.WhereClause;
import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FeatureTable extends AbstractLoadable {
    private String displayName;
    private GeometryType geometryType = GeometryType.UNKNOWN;
    private SpatialReference spatialReference;

    /** The store that holds the features now. */
    abstract FeatureStore openStore();

    /** Keeps the store after an edit. */
    abstract void saveStore(FeatureStore store);

    void setSchema(FeatureStore store) {
        displayName = store.name;
        geometryType = store.geometryType;
        spatialReference = store.spatialReference;
    }

    public FeatureLayer getFeatureLayer() {
        return LayerRegistry.get(this);
    }

    public String getDisplayName() {
        return displayName;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public Feature createFeature(Map<String, Object> attributes, Geometry geometry) {
        return new ArcGISFeature(this, attributes, geometry);
    }

    public ListenableFuture<Void> addFeatureAsync(Feature feature) {
        return edit(feature, 0);
    }

    public ListenableFuture<Void> updateFeatureAsync(Feature feature) {
        return edit(feature, 1);
    }

    public ListenableFuture<Void> deleteFeatureAsync(Feature feature) {
        return edit(feature, 2);
    }

    /**
     * Edits run on the calling thread here, and the returned future is already done; the ArcGIS
     * Runtime performs them in the background.
     */
    private ListenableFuture<Void> edit(Feature feature, int kind) {
        try {
            checkLoaded();
            if (feature == null || feature.getFeatureTable() != this) {
                throw new ArcGISRuntimeException(-1, "The feature does not belong to this table", null);
            }
            FeatureStore store = openStore();
            Map<String, Object> attributes = feature.getAttributes();
            Object globalId = attributes.get(FeatureStore.GLOBAL_ID);
            if (kind == 0) {
                if (globalId != null && store.get(globalId.toString()) != null) {
                    throw new ArcGISRuntimeException(-1, "The feature is already in the table", null);
                }
                Geometry geometry = fit(feature.getGeometry());
                StoredFeature stored = store.add(attributes, geometry);
                attributes.put(FeatureStore.OBJECT_ID, stored.attributes.get(FeatureStore.OBJECT_ID));
                attributes.put(FeatureStore.GLOBAL_ID, stored.getGlobalId());
                feature.setGeometry(geometry);
            } else if (globalId == null) {
                throw new ArcGISRuntimeException(-1, "The feature is not in the table", null);
            } else if (kind == 1) {
                Geometry geometry = fit(feature.getGeometry());
                store.update(globalId.toString(), attributes, geometry);
                feature.setGeometry(geometry);
            } else {
                store.delete(globalId.toString());
            }
            saveStore(store);
            return ResultFuture.completed(null);
        } catch (RuntimeException e) {
            return ResultFuture.failed(e);
        }
    }

    private Geometry fit(Geometry geometry) {
        if (geometry == null) {
            return null;
        }
        if (geometryType != GeometryType.UNKNOWN && geometry.getGeometryType() != geometryType) {
            throw new ArcGISRuntimeException(-1, "A " + geometry.getGeometryType() + " does not fit a table of "
                    + geometryType + " features", null);
        }
        return GeometryEngine.project(geometry, spatialReference);
    }

    private void checkLoaded() {
        if (getLoadStatus() != LoadStatus.LOADED) {
            throw new ArcGISRuntimeException(-1, "The table is not loaded", null);
        }
    }

    /**
     * Only the where clause is applied, using this stub's own parser, and the query runs on the
     * calling thread, returning a future that is already done; the ArcGIS Runtime queries
     * asynchronously.
     */
    public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters query) {
        try {
            checkLoaded();
            WhereClause where = WhereClause.parse(query.getWhereClause());
            List<Feature> found = new ArrayList<>();
            for (StoredFeature stored : openStore().features()) {
                if (where.matches(stored.attributes)) {
                    found.add(new ArcGISFeature(this, stored.attributes, stored.geometry));
                }
            }
            return ResultFuture.completed(new FeatureQueryResult(found));
        } catch (RuntimeException e) {
            return ResultFuture.failed(e);
        }
    }
}
