package state;

/** What SurfaceLifecycleListener last applied to its surface. */
public final class SurfaceCache {
    /** The frame rate last set on the surface; null when none is set (or the surface is new). */
    public Float appliedRate;
}
