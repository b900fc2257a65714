// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): the features of
// one layer or table, keyed by GlobalID, with the adds, updates and deletes made since the last
// sync. Each feature gets an ObjectID from the store and a GlobalID (a UUID, as text without
// braces) unless it has one.
package com.esri.arcgisruntime.internal.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.geometry.GeometryJson;
import com.esri.arcgisruntime.internal.geometry.GeometryMath;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FeatureStore {
    public static final String OBJECT_ID = "ObjectID";
    public static final String GLOBAL_ID = "GlobalID";

    /** The result of pushing one edit to another store; error is null when it went through. */
    public static final class EditOutcome {
        public final String globalId;
        public final String error;

        EditOutcome(String globalId, String error) {
            this.globalId = globalId;
            this.error = error;
        }
    }

    public final long layerId;
    public final String name;
    public final GeometryType geometryType;
    public final SpatialReference spatialReference;
    private long nextObjectId = 1;
    private final LinkedHashMap<String, StoredFeature> features = new LinkedHashMap<>();
    private final Set<String> added = new LinkedHashSet<>();
    private final Set<String> updated = new LinkedHashSet<>();
    private final Set<String> deleted = new LinkedHashSet<>();

    public FeatureStore(long layerId, String name, GeometryType geometryType, SpatialReference spatialReference) {
        this.layerId = layerId;
        this.name = name;
        this.geometryType = geometryType;
        this.spatialReference = spatialReference;
    }

    /** Adds a feature under a new OBJECTID and returns it as stored. */
    public synchronized StoredFeature add(Map<String, Object> attributes, Geometry geometry) {
        Map<String, Object> values = new LinkedHashMap<>(attributes);
        values.put(OBJECT_ID, nextObjectId++);
        if (values.get(GLOBAL_ID) == null) {
            values.put(GLOBAL_ID, UUID.randomUUID().toString());
        }
        StoredFeature feature = new StoredFeature(values, geometry);
        features.put(feature.getGlobalId(), feature);
        added.add(feature.getGlobalId());
        return feature;
    }

    /** Replaces the attributes and geometry of a feature; its OBJECTID and GlobalID stay. */
    public synchronized StoredFeature update(String globalId, Map<String, Object> attributes, Geometry geometry) {
        StoredFeature old = features.get(globalId);
        if (old == null) {
            throw new ArcGISRuntimeException(-1, "Feature " + globalId + " not found", null);
        }
        Map<String, Object> values = new LinkedHashMap<>(attributes);
        values.put(OBJECT_ID, old.attributes.get(OBJECT_ID));
        values.put(GLOBAL_ID, globalId);
        StoredFeature feature = new StoredFeature(values, geometry);
        features.put(globalId, feature);
        if (!added.contains(globalId)) {
            updated.add(globalId);
        }
        return feature;
    }

    public synchronized void delete(String globalId) {
        if (features.remove(globalId) == null) {
            throw new ArcGISRuntimeException(-1, "Feature " + globalId + " not found", null);
        }
        updated.remove(globalId);
        if (!added.remove(globalId)) {
            deleted.add(globalId);
        }
    }

    public synchronized StoredFeature get(String globalId) {
        return features.get(globalId);
    }

    public synchronized List<StoredFeature> features() {
        return new ArrayList<>(features.values());
    }

    /** A copy of the features (those whose extent meets the area, when one is given), with no edits. */
    public synchronized FeatureStore copy(Geometry area) {
        FeatureStore copy = new FeatureStore(layerId, name, geometryType, spatialReference);
        copy.nextObjectId = nextObjectId;
        for (StoredFeature feature : features.values()) {
            if (area == null || GeometryMath.extentsIntersect(area, feature.geometry)) {
                copy.features.put(feature.getGlobalId(), new StoredFeature(feature.attributes, feature.geometry));
            }
        }
        return copy;
    }

    /** Sends this store's edits to the target (adds get new OBJECTIDs there) and forgets them. */
    public synchronized List<EditOutcome> pushEditsTo(FeatureStore target) {
        List<EditOutcome> outcomes = new ArrayList<>();
        for (String id : added) {
            target.add(features.get(id).attributes, features.get(id).geometry);
            target.added.remove(id);
            outcomes.add(new EditOutcome(id, null));
        }
        for (String id : updated) {
            outcomes.add(pushOne(target, id, false));
        }
        for (String id : deleted) {
            outcomes.add(pushOne(target, id, true));
        }
        added.clear();
        updated.clear();
        deleted.clear();
        return outcomes;
    }

    private EditOutcome pushOne(FeatureStore target, String id, boolean delete) {
        synchronized (target) {
            StoredFeature there = target.features.get(id);
            if (there == null) {
                return new EditOutcome(id, "Feature " + id + " not found");
            }
            if (delete) {
                target.delete(id);
                target.deleted.remove(id);
            } else {
                target.update(id, features.get(id).attributes, features.get(id).geometry);
                target.updated.remove(id);
            }
            return new EditOutcome(id, null);
        }
    }

    /** Takes over the other store's features and edits (for restoring a snapshot). */
    public synchronized void replaceWith(FeatureStore other) {
        synchronized (other) {
            features.clear();
            features.putAll(other.features);
            nextObjectId = Math.max(nextObjectId, other.nextObjectId);
            added.clear();
            added.addAll(other.added);
            updated.clear();
            updated.addAll(other.updated);
            deleted.clear();
            deleted.addAll(other.deleted);
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("layerId", layerId).put("name", name)
                .put("geometryType", geometryType.name()).put("nextObjectId", nextObjectId);
        if (spatialReference != null) {
            json.put("wkid", spatialReference.getWkid());
        }
        JSONArray list = new JSONArray();
        for (StoredFeature feature : features.values()) {
            JSONObject attributes = new JSONObject();
            for (Map.Entry<String, Object> entry : feature.attributes.entrySet()) {
                Object value = entry.getValue();
                attributes.put(entry.getKey(), value == null ? JSONObject.NULL
                        : value instanceof Number || value instanceof Boolean ? value : value.toString());
            }
            JSONObject item = new JSONObject().put("attributes", attributes);
            if (feature.geometry != null) {
                item.put("geometry", GeometryJson.toJson(feature.geometry));
            }
            list.put(item);
        }
        return json.put("features", list).put("added", new JSONArray(added)).put("updated", new JSONArray(updated))
                .put("deleted", new JSONArray(deleted));
    }

    public static FeatureStore fromJson(JSONObject json) throws JSONException {
        FeatureStore store = new FeatureStore(json.getLong("layerId"), json.getString("name"),
                GeometryType.valueOf(json.getString("geometryType")),
                json.has("wkid") ? SpatialReference.create(json.getInt("wkid")) : null);
        store.nextObjectId = json.getLong("nextObjectId");
        JSONArray list = json.getJSONArray("features");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject attributes = item.getJSONObject("attributes");
            Map<String, Object> values = new LinkedHashMap<>();
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = attributes.get(key);
                values.put(key, value == JSONObject.NULL ? null : value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
            Geometry geometry = item.has("geometry") ? GeometryJson.fromJson(item.getJSONObject("geometry")) : null;
            StoredFeature feature = new StoredFeature(values, geometry);
            store.features.put(feature.getGlobalId(), feature);
        }
        readIds(json.getJSONArray("added"), store.added);
        readIds(json.getJSONArray("updated"), store.updated);
        readIds(json.getJSONArray("deleted"), store.deleted);
        return store;
    }

    private static void readIds(JSONArray array, Set<String> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getString(i));
        }
    }
}
