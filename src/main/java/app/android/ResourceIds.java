package app.android;

/**
 * Resource ids that BitmapUtil's static initializer passes to Context.getString.
 */
public final class ResourceIds {

    public static final int versionKey = 2131755381;

    public static final int labelKey = 2131755382;

    public static final int timeKey = 2131755398;

}
