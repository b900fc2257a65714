// Stand-in for the ArcGIS Runtime SDK's mobile geodatabase format (not served by any registry):
// the stand-in keeps a geodatabase as a JSON file holding the service URL it came from, the area
// it covers and one FeatureStore per table.
package com.esri.arcgisruntime.internal.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.geometry.GeometryJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class GeodatabaseFile {
    public final String path;
    public final String serviceUrl;
    public final Geometry area;
    public final List<FeatureStore> tables;

    public GeodatabaseFile(String path, String serviceUrl, Geometry area, List<FeatureStore> tables) {
        this.path = path;
        this.serviceUrl = serviceUrl;
        this.area = area;
        this.tables = tables;
    }

    public FeatureStore table(long layerId) {
        for (FeatureStore table : tables) {
            if (table.layerId == layerId) {
                return table;
            }
        }
        throw new ArcGISRuntimeException(-1, "No table for layer " + layerId + " in " + path, null);
    }

    public static GeodatabaseFile read(String path) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            List<FeatureStore> tables = new ArrayList<>();
            JSONArray list = json.getJSONArray("tables");
            for (int i = 0; i < list.length(); i++) {
                tables.add(FeatureStore.fromJson(list.getJSONObject(i)));
            }
            return new GeodatabaseFile(path, json.getString("serviceUrl"),
                    json.has("area") ? GeometryJson.fromJson(json.getJSONObject("area")) : null, tables);
        } catch (IOException | JSONException e) {
            throw new ArcGISRuntimeException(-1, "Geodatabase " + path + " could not be read", e);
        }
    }

    public void write() {
        try {
            JSONArray list = new JSONArray();
            for (FeatureStore table : tables) {
                list.put(table.toJson());
            }
            JSONObject json = new JSONObject().put("serviceUrl", serviceUrl).put("tables", list);
            if (area != null) {
                json.put("area", GeometryJson.toJson(area));
            }
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new ArcGISRuntimeException(-1, "Geodatabase " + path + " could not be written", e);
        }
    }
}
