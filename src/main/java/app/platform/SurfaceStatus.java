/*
 * Holds one immutable snapshot of window and surface readings: a mode id, rates, focus, surface
 * counts, and the surface state, error and view rate. Equality, hashing and the text form all
 * cover the same ten fields, so two snapshots are equal only when every reading matches.
 */
package app.platform;

import java.util.Objects;

public final class SurfaceStatus {
    public final boolean active;
    public final int windowModeId;
    public final float windowRate;
    public final boolean windowFocused;
    public final int surfaceCount;
    public final int submittedSurfaceCount;
    /**
     * surfaceRate, surfaceError and viewRate may be null; hashCode and equals treat null as a
     * value of its own.
     */
    public final Float surfaceRate;
    /**
     * hashCode and equals call methods on surfaceState directly, so it is expected to be non-null.
     */
    public final String surfaceState;
    public final String surfaceError;
    public final Float viewRate;

    public SurfaceStatus(boolean active, int windowModeId, float windowRate, boolean windowFocused, int surfaceCount, int submittedSurfaceCount, Float surfaceRate, String surfaceState, String surfaceError, Float viewRate) {
        this.active = active;
        this.windowModeId = windowModeId;
        this.windowRate = windowRate;
        this.windowFocused = windowFocused;
        this.surfaceCount = surfaceCount;
        this.submittedSurfaceCount = submittedSurfaceCount;
        this.surfaceRate = surfaceRate;
        this.surfaceState = surfaceState;
        this.surfaceError = surfaceError;
        this.viewRate = viewRate;
    }

    public String toString() {
        return "Status(active=" + this.active + ", windowModeId=" + this.windowModeId + ", windowRate=" + this.windowRate + ", windowFocused=" + this.windowFocused + ", surfaceCount=" + this.surfaceCount + ", submittedSurfaceCount=" + this.submittedSurfaceCount + ", surfaceRate=" + this.surfaceRate + ", surfaceState=" + this.surfaceState + ", surfaceError=" + this.surfaceError + ", viewRate=" + this.viewRate + ')';
    }

    public int hashCode() {
        // Fields are folded in declaration order as hash = (fieldHash + hash) * 31, with no
        // multiply after the last field. For example, active true (hash 1231) and windowModeId 2
        // give (2 + 1231 * 31) * 31 before windowRate is added.
        int hash = Boolean.hashCode(this.active) * 31;
        hash = (Integer.hashCode(this.windowModeId) + hash) * 31;
        hash = (Float.hashCode(this.windowRate) + hash) * 31;
        hash = (Boolean.hashCode(this.windowFocused) + hash) * 31;
        hash = (Integer.hashCode(this.surfaceCount) + hash) * 31;
        hash = (Integer.hashCode(this.submittedSurfaceCount) + hash) * 31;
        Float rate = this.surfaceRate;
        // A null Float or String adds 0, which matches the null handling of Objects.equals in
        // equals.
        hash = (hash + (rate == null ? 0 : rate.hashCode())) * 31;
        hash = (this.surfaceState.hashCode() + hash) * 31;
        String error = this.surfaceError;
        hash = (hash + (error == null ? 0 : error.hashCode())) * 31;
        rate = this.viewRate;
        return hash + (rate == null ? 0 : rate.hashCode());
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SurfaceStatus)) return false;
        SurfaceStatus other = (SurfaceStatus) object;
        if (this.active != other.active) return false;
        if (this.windowModeId != other.windowModeId) return false;
        // Unlike ==, Float.compare treats NaN as equal to itself and 0.0 as different from -0.0,
        // which agrees with Float.hashCode.
        if (Float.compare(this.windowRate, other.windowRate) != 0) return false;
        if (this.windowFocused != other.windowFocused) return false;
        if (this.surfaceCount != other.surfaceCount) return false;
        if (this.submittedSurfaceCount != other.submittedSurfaceCount) return false;
        if (!Objects.equals(this.surfaceRate, other.surfaceRate)) return false;
        if (!this.surfaceState.equals(other.surfaceState)) return false;
        if (!Objects.equals(this.surfaceError, other.surfaceError)) return false;
        if (!Objects.equals(this.viewRate, other.viewRate)) return false;
        return true;
    }
}
