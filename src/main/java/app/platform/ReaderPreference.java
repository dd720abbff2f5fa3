/*
 * Immutable pair of a mode id and a rate whose equality uses Float.compare, so NaN rates are equal
 * and 0.0 differs from -0.0, consistent with Float.hashCode.
 */
package app.platform;

public final class ReaderPreference {
    public final int modeId;
    public final float rate;

    /**
     * The constructor takes rate before modeId, the reverse of the field order.
     */
    public ReaderPreference(float rate, int modeId) {
        this.modeId = modeId;
        this.rate = rate;
    }

    @Override
    public String toString() {
        return "Preference(modeId=" + modeId + ", rate=" + rate + ")";
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(modeId) * 31 + Float.hashCode(rate);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReaderPreference)) return false;
        ReaderPreference value = (ReaderPreference) other;
        return modeId == value.modeId && Float.compare(rate, value.rate) == 0;
    }
}
