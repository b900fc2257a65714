/*
 * Holds an azimuth; the constructor stores only its azimuth argument.
 */
package geo.fix;

public class FixStatus {
    public FixStatus(float azimuth, boolean b, float pitch, float roll) {
        this.azimuth = azimuth;
    }

    public float azimuth;

    public float getAzimuth() {
        return azimuth;
    }
}
