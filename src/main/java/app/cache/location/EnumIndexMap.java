/*
 * Holds a table from FixMode ordinal to a small case number: PRIMARY gives 1, SECONDARY gives 2,
 * and any other constant gives 0.
 */
package app.cache.location;

/**
 * Maps {@link FixMode} ordinals to switch case indices.
 */
public class EnumIndexMap {
    public static final int[] fixModeIndex = new int[FixMode.values().length];

    static {
        try {
            fixModeIndex[FixMode.PRIMARY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            fixModeIndex[FixMode.SECONDARY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
