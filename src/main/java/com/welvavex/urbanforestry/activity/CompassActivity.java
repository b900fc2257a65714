package com.welvavex.urbanforestry.activity;

import android.os.Bundle;
import android.widget.TextView;

import app.android.BaseActivity;
import app.config.Config;
import app.core2.SettingsManager;
import app.formula.OrientationSensor;
import app.location.ArrivalAlert;
import app.location.DistanceListener;
import app.location.GpsLocationProvider;

import com.welvavex.urbanforestry.R;

import org.osmdroid.util.GeoPoint;

/**
 * Compass navigation to a record (NAVIGATION_ITEM_ID at NAVIGATION_LAT, NAVIGATION_LON): the
 * distance and the bearing to it from each GPS fix, and the device's heading from its compass.
 */
public class CompassActivity extends BaseActivity implements OrientationSensor.OrientationListener {

    public long itemId = -1;
    public ArrivalAlert arrivalAlert;
    public TextView distanceView;
    public TextView bearingView;
    public TextView headingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        bearingView = (TextView) findViewById(R.id.tv_bearing);
        headingView = (TextView) findViewById(R.id.tv_heading);
        itemId = getIntent().getLongExtra("NAVIGATION_ITEM_ID", -1);
        GeoPoint target = new GeoPoint(getIntent().getDoubleExtra("NAVIGATION_LAT", 0), getIntent().getDoubleExtra("NAVIGATION_LON", 0));
        arrivalAlert = new ArrivalAlert(this, target);
    }

    public void showDistance(long meters, double bearing, String direction) {
        distanceView.setText(SettingsManager.formatDistance(this, meters));
        bearingView.setText(Math.round((bearing + 360) % 360) + "\u00b0 " + direction);
    }

    /** The compass bearing corrected by the magnetic declination (tenths of a degree), as GpsLocationProvider applies it. */
    @Override
    public void onOrientationChanged() {
        int heading = ((int) (OrientationSensor.getInstance().getBearing() + Config.magneticDeclination.getLong() / 10.0) + 360) % 360;
        headingView.setText(getString(R.string.heading, heading));
    }

    @Override
    public void onResume() {
        super.onResume();
        arrivalAlert.setListener(new DistanceListener() {
            @Override
            public void onUpdate(long iDist, double iBearing, String sDir) {
                showDistance(iDist, iBearing, sDir);
            }
        });
        arrivalAlert.start();
        OrientationSensor.getInstance().addListener(this);
        OrientationSensor.getInstance().start(this);
    }

    @Override
    public void onPause() {
        // The GPS keeps running for the map's navigation; only this screen stops listening.
        GpsLocationProvider.removeListener(arrivalAlert);
        OrientationSensor.getInstance().removeListener(this);
        super.onPause();
    }
}
