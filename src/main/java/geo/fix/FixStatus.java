package geo.fix;

public class FixStatus {
    public FixStatus(float f, boolean b, float f1, float f2) {
        accuracy = f;
    }

    public float accuracy;

    /**
     * Returns the value passed as the first constructor argument.
     */
    public float getAccuracy() {
        return accuracy;
    }
}
