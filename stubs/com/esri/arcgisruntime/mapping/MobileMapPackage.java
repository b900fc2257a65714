// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a mobile map package file. It loads when the file can be read; the stand-in can't draw the package's content, so its one map has an empty basemap.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class MobileMapPackage extends AbstractLoadable {
    private final String path;
    private List<ArcGISMap> maps = Collections.emptyList();

    public MobileMapPackage(String path) {
        this.path = path;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            done.loadFailed(new ArcGISRuntimeException(-1, "Mobile map package " + path + " can't be read", null));
            return;
        }
        maps = Collections.singletonList(new ArcGISMap(new Basemap()));
        done.loaded();
    }

    /** The maps of the package; empty until it has loaded. */
    public List<ArcGISMap> getMaps() {
        return maps;
    }
}
