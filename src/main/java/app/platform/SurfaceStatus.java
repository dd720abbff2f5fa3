package app.platform;

import java.util.Objects;

public final class SurfaceStatus {
    public final boolean active;
    public final int windowModeId;
    public final float windowRate;
    public final boolean windowFocused;
    public final int surfaceCount;
    public final int submittedSurfaceCount;
    public final Float surfaceRate;
    public final String surfaceState;
    public final String surfaceError;
    public final Float viewRate;

    public SurfaceStatus(boolean bl, int n, float f, boolean bl2, int n2, int n3, Float f2, String string, String string2, Float f3) {
        this.active = bl;
        this.windowModeId = n;
        this.windowRate = f;
        this.windowFocused = bl2;
        this.surfaceCount = n2;
        this.submittedSurfaceCount = n3;
        this.surfaceRate = f2;
        this.surfaceState = string;
        this.surfaceError = string2;
        this.viewRate = f3;
    }

    /**
     * Logs label this "Status", not "SurfaceStatus".
     */
    public String toString() {
        return "Status(active=" + this.active + ", windowModeId=" + this.windowModeId + ", windowRate=" + this.windowRate + ", windowFocused=" + this.windowFocused + ", surfaceCount=" + this.surfaceCount + ", submittedSurfaceCount=" + this.submittedSurfaceCount + ", surfaceRate=" + this.surfaceRate + ", surfaceState=" + this.surfaceState + ", surfaceError=" + this.surfaceError + ", viewRate=" + this.viewRate + ')';
    }

    /**
     * surfaceState must be non-null, because both hashCode and equals dereference it. surfaceRate,
     * surfaceError and viewRate may be null and then hash as 0.
     */
    public int hashCode() {
        int n = Boolean.hashCode(this.active) * 31;
        n = (Integer.hashCode(this.windowModeId) + n) * 31;
        n = (Float.hashCode(this.windowRate) + n) * 31;
        n = (Boolean.hashCode(this.windowFocused) + n) * 31;
        n = (Integer.hashCode(this.surfaceCount) + n) * 31;
        n = (Integer.hashCode(this.submittedSurfaceCount) + n) * 31;
        Float f = this.surfaceRate;
        n = (n + (f == null ? 0 : f.hashCode())) * 31;
        n = (this.surfaceState.hashCode() + n) * 31;
        String string = this.surfaceError;
        n = (n + (string == null ? 0 : string.hashCode())) * 31;
        f = this.viewRate;
        return n + (f == null ? 0 : f.hashCode());
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SurfaceStatus)) return false;
        SurfaceStatus other = (SurfaceStatus) object;
        if (this.active != other.active) return false;
        if (this.windowModeId != other.windowModeId) return false;
        // Float.compare matches Float.hashCode: NaN equals NaN, and 0.0 differs from -0.0. Plain
        // == would break that contract.
        if (Float.compare(this.windowRate, other.windowRate) != 0) return false;
        if (this.windowFocused != other.windowFocused) return false;
        if (this.surfaceCount != other.surfaceCount) return false;
        if (this.submittedSurfaceCount != other.submittedSurfaceCount) return false;
        // The boxed rates compare through Float.equals, which follows the same NaN and signed-zero
        // rules.
        if (!Objects.equals(this.surfaceRate, other.surfaceRate)) return false;
        if (!this.surfaceState.equals(other.surfaceState)) return false;
        if (!Objects.equals(this.surfaceError, other.surfaceError)) return false;
        if (!Objects.equals(this.viewRate, other.viewRate)) return false;
        return true;
    }
}
