package com.welvavex.urbanforestry.activity;

import android.util.Log;
import android.widget.Toast;

import app.entity.Assignment;

import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.MobileMapPackage;
import com.welvavex.urbanforestry.R;

/**
 * Runs when an offline basemap (a mobile map package, the file that the assignment's note names)
 * has finished loading for EsriMapActivity: the basemap of the package's first map goes on the map
 * view, which keeps its feature layers. A package that could not be loaded or holds no map leaves
 * a message, and the map falls back to the topographic basemap.
 */
public class EsriMapPackageRunnable implements Runnable {

    public final EsriMapActivity activity;
    public final MobileMapPackage mapPackage;
    public final Assignment assignment;
    /** Whether loadMobileMapPackage showed the progress dialog, which is dismissed here */
    public final boolean showProgress;

    public EsriMapPackageRunnable(EsriMapActivity activity, MobileMapPackage mapPackage, Assignment assignment, boolean showProgress) {
        this.activity = activity;
        this.mapPackage = mapPackage;
        this.assignment = assignment;
        this.showProgress = showProgress;
    }

    @Override
    public void run() {
        mapPackage.removeDoneLoadingListener(this);

        if (showProgress && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }

        if (mapPackage.getLoadStatus() == LoadStatus.LOADED && !mapPackage.getMaps().isEmpty()) {
            activity.setBasemapAndLoad(mapPackage.getMaps().get(0).getBasemap());
            return;
        }

        String error = mapPackage.getLoadError() != null ? mapPackage.getLoadError().getMessage() : "no map";
        Log.e(EsriMapActivity.TAG, "Offline map " + assignment.getCategory() + " failed to load: " + error);
        Toast.makeText(activity, activity.getString(R.string.msg_esri_map_failed), Toast.LENGTH_LONG).show();
        activity.setTrackCountAndSection(5, "");
    }
}
