package app.resources;

import com.welvavex.urbanforestry.R;

/**
 * String resources that AppInitializer.registerStrings looks up by field name, one field for each
 * name in R.array.common_resource.
 */
public final class ResourceIds {

    public static final int error_outOfMemory_fatal = R.string.error_outOfMemory_fatal;
    public static final int unitM = R.string.unitM;
    public static final int unitFt = R.string.unitFt;
    public static final int unitKm = R.string.unitKm;
    public static final int unitMi = R.string.unitMi;
    public static final int unitKph = R.string.unitKph;
    public static final int unitMph = R.string.unitMph;
}
