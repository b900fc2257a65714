/*
 * Supplies the RowFlags for the grid cell at the given x and y.
 */
package app.cache.location;

public interface GridProvider {
    public abstract RowFlags gridAt(int x, int y);
}
