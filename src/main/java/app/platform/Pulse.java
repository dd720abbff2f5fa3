/*
 * Immutable pair of a scale factor and a delay in milliseconds, with value equality.
 */
package app.platform;

public final class Pulse {
    public final float scale;
    public final int delayMs;

    public Pulse(float scale, int delayMs) {
        this.scale = scale;
        this.delayMs = delayMs;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Pulse)) return false;
        final Pulse that = (Pulse) o;
        // Float.compare treats NaN as equal to itself and separates 0.0 from -0.0, which stays
        // consistent with Float.hashCode.
        return Float.compare(scale, that.scale) == 0 && delayMs == that.delayMs;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(scale);
        result = 31 * result + delayMs;
        return result;
    }

    @Override
    public String toString() {
        return "Pulse(scale=" + scale + ", delayMs=" + delayMs + ")";
    }
}
