/*
 * Holds an integer rectangle as four public edges, tests points against it with inclusive bounds,
 * and gives field-based equality, hashing and a text form.
 */
package app.formula;

public class BoundingBox {

    /**
     * Starts inverted on x (minX above maxX), so a default box contains no point until its edges
     * are set.
     */
    public int minX = Integer.MAX_VALUE;
    public int maxY = Integer.MAX_VALUE;
    public int maxX = Integer.MIN_VALUE;
    public int minY = Integer.MIN_VALUE;

    public BoundingBox() {
    }

    /**
     * Arguments map by position: x1 to minX, y1 to maxY, x2 to maxX, y2 to minY; their order is
     * not checked.
     */
    public BoundingBox(int x1, int y1, int x2, int y2) {
        minX = x1;
        maxY = y1;
        maxX = x2;
        minY = y2;
    }

    /**
     * Every edge is inclusive: a point passes only when minX <= x <= maxX and minY <= y <= maxY.
     * With the default edges, any x fails one of the two x tests, so the result is false.
     */
    public boolean contains(int x, int y) {

        if (x < minX) {
            return false;
        }
        if (x > maxX) {
            return false;
        }

        if (y > maxY) {
            return false;
        }
        if (y < minY) {
            return false;
        }

        return true;
    }

    public int getWidth() {
        return (maxX - minX);
    }

    public int getHeight() {
        // Subtracts maxY from minY, so a box built as (0, 10, 5, 2) gives 2 - 10 = -8.
        return (minY - maxY);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        // The classes must match exactly, so a subclass instance never equals a BoundingBox.
        if (BoundingBox.class != obj.getClass()) {
            return false;
        }

        final BoundingBox other = (BoundingBox) obj;
        if (this.minX != other.minX) {
            return false;
        }
        if (this.maxX != other.maxX) {
            return false;
        }
        if (this.maxY != other.maxY) {
            return false;
        }
        if (this.minY != other.minY) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {

        // Uses the same four fields equals compares, so equal boxes always hash alike.
        int hash = 7;
        hash = 83 * hash + minX;
        hash = 83 * hash + maxY;
        hash = 83 * hash + maxX;
        hash = 83 * hash + minY;
        return hash;
    }

    @Override
    public String toString() {
        return "(" + minX + "," + maxY + "," + maxX + "," + minY + ", x extent = " + getWidth() + ", y extent = " + getHeight() + ")";
    }

}
