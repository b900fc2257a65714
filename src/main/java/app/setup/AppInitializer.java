/*
 * Builds the Android application host. The three-argument constructor installs an AndroidBridge,
 * loads Config, releases the bridge, activates a GpsLocationProvider, attaches GPS filters chosen
 * by Config flags and fills the StringTable from resources. The one-argument constructor delegates
 * to it with null config sources. The order matters: the context is assigned before the bridge is
 * built, and Config is loaded before addProcessors and registerStrings read it. Failures during
 * bridge or Config setup are rethrown as WelvavexException with a localized message.
 */
package app.setup;

import android.content.Context;

import app.android.AndroidBridge;
import app.config.Config;
import app.core.AppHost;
import app.formula.Utils;
import app.source.ConfigSource;
import geo.fix.LocationProvider;
import app.geo.strings.StringTable;
import app.location.GpsLocationProvider;
import app.resources.ResourceIds;
import app.track.filter.BearingFilter;
import app.track.filter.CompassFilter;
import app.track.filter.HeadingFilter;
import app.track.filter.HoldLastValueFilter;
import app.track.filter.JumpFilter;
import app.track.filter.KalmanFilter;
import app.track.filter.MaxDistanceFilter;
import app.track.filter.OutlierFilter;
import app.track.filter.SmoothingFilter;
import app.track.filter.SmoothingFilter2;
import app.track.filter.SpeedCheckFilter;
import app.track.filter.SpeedFilter;
import app.track.filter.StationaryFilter;
import app.track.filter.ZeroFillFilter;
import app.track.filter.ZeroPositionFilter;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.urbanforestry.R;

import java.lang.reflect.Field;

public class AppInitializer extends AppHost {

    /**
     * Assigned in the constructor before any other step. The bridge, the error messages and
     * registerStrings all read it.
     */
    public Context context;

    public AppInitializer(Context context) throws WelvavexException {
        this(null, null, context);
    }

    @Override
    public String getAppName() {
        return Utils.getAndroidVersion();
    }

    @Override
    public boolean isDevMode() {
        return Config.isDevBuild.getBoolean();
    }

    public void registerStrings() {
        // Each entry in this array must be the name of a public int field in ResourceIds.
        String[] resourceNames = context.getResources().getStringArray(R.array.common_resource);

        for(int i=0; i<resourceNames.length; i++) {
            String id = resourceNames[i];
            int resourceId = -1;

            // resource ids are looked up by field name
            try {
                // getField finds only public fields. For a static field, getInt ignores its object
                // argument.
                Field field = ResourceIds.class.getField(id);
                resourceId = field.getInt(ResourceIds.class);
            }
            catch (Exception e) {
                //ignore
            }

            // A name with no matching field, or a field that is not an int, leaves -1 and is
            // skipped without any message.
            if(resourceId != -1) {
                StringTable.put(id, context.getString(resourceId));
            }
        }
    }

    /**
     * Filters are added in the order written. The last three are always added, whatever the flags
     * say.
     */
    public final void addProcessors(LocationProvider provider) {
        if (Config.GpsFilters.coffeeFilter.getBoolean()) {
            provider.addFilter(new SmoothingFilter());
        }
        if (Config.GpsFilters.elevationSpikeFilter.getBoolean()) {
            provider.addFilter(new JumpFilter());
        }
        if (Config.GpsFilters.headingLookbackFilter.getBoolean()) {
            provider.addFilter(new BearingFilter());
        }
        if (Config.GpsFilters.kalmanFilter.getBoolean()) {
            // This branch adds a CompassFilter and configures KalmanFilter statically from a
            // string of seven values separated by '|'. The bridge property "Welvavex-FilterString"
            // overrides the default string.
            provider.addFilter(new CompassFilter());
            String filterString = ".01|.3|.1|.1|.99|1.020408|.75";
            if(AppHost.getBridge().getProperty("Welvavex-FilterString") != null) {
                filterString = AppHost.getBridge().getProperty("Welvavex-FilterString");
            }
            // configure is static, so this string applies to KalmanFilter as a whole rather than
            // to one instance.
            KalmanFilter.configure(filterString);
        }
        if (Config.GpsFilters.limitedHeadingFilter.getBoolean()) {
            provider.addFilter(new HeadingFilter());
        }
        if (Config.GpsFilters.outOfBoundGpsDataFilter.getBoolean()) {
            provider.addFilter(new HoldLastValueFilter());
        }
        if (Config.GpsFilters.repeatedPointFilter.getBoolean()) {
            provider.addFilter(new StationaryFilter());
        }
        if (Config.GpsFilters.removeInaccurateGpsDataFilter.getBoolean()) {
            provider.addFilter(new MaxDistanceFilter());
        }
        if (Config.GpsFilters.speedFilter.getBoolean()) {
            // The three weights .4, .3 and .3 add up to 1.0.
            provider.addFilter(new SmoothingFilter2(new double[]{.4, .3, .3}));
        }
        if (Config.GpsFilters.speedLookbackFilter.getBoolean()) {
            // The onlyFilterCalculatedSpeed flag is read once here and passed to the filter's
            // constructor.
            provider.addFilter(new SpeedFilter(Config.GpsFilters.onlyFilterCalculatedSpeed.getBoolean()));
        }
        if (Config.GpsFilters.speedSpikeFilter.getBoolean()) {
            provider.addFilter(new OutlierFilter());
        }
        provider.addFilter(new SpeedCheckFilter());
        provider.addFilter(new ZeroFillFilter());
        provider.addFilter(new ZeroPositionFilter());
    }

    public AppInitializer(ConfigSource primaryConfig, ConfigSource fallbackConfig, Context context) throws WelvavexException {
        // Both sources are null when the one-argument constructor is used.
        super(primaryConfig, fallbackConfig);
        this.context = context;

        // OutOfMemoryError is caught before Throwable so that it gets its own message. Any other
        // failure gets the failed_to_initialize text followed by e.toString().
        try {
            AppHost.setBridge(new AndroidBridge(this.context));
            Config.init("GPSAPP_CONFIG");
        } catch (OutOfMemoryError e) {
            throw new WelvavexException(this.context.getString(R.string.not_enough_memory));
        } catch (Throwable e) {
            throw new WelvavexException(this.context.getString(R.string.failed_to_initialize) + e.toString());
        }

        // Reached only after both setup steps succeeded, because any failure above throws first.
        AppHost.getBridge().release();

        GpsLocationProvider gpsLocationProvider = new GpsLocationProvider();
        // The provider is activated before its filters are attached.
        LocationProvider.activate(gpsLocationProvider);

        addProcessors(gpsLocationProvider);

        // Runs last and relies on the context assigned at the start of the constructor.
        this.registerStrings();
    }
} // end of AppInitializer class
