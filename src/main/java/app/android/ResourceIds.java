/*
 * Re-exports three string resource ids from the generated R class as constants for code outside
 * that package.
 */
package app.android;

import com.welvavex.urbanforestry.R;

public final class ResourceIds {

    public static final int versionKey = R.string.versionKey;

    public static final int labelKey = R.string.labelKey;

    public static final int timeKey = R.string.timeKey;

}
