/*
 * Immutable value of four ints with field-by-field equality, a matching hash and a readable
 * toString.
 */
package app.platform;

public final class Palette { public final int background, muted, accent, secondary;
    public Palette(int background, int muted, int accent, int secondary) { this.background = background; this.muted = muted; this.accent = accent; this.secondary = secondary; }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Palette)) return false;
        Palette palette = (Palette) other;
        if (background != palette.background) return false;
        if (muted != palette.muted) return false;
        if (accent != palette.accent) return false;
        return secondary == palette.secondary;
    }

    @Override public final int hashCode() {
        // Folds the fields in order with multiplier 31: ((background·31 + muted)·31 + accent)·31 +
        // secondary. This uses the same fields as equals, so equal palettes hash alike.
        int result = Integer.hashCode(background) * 31;
        result = (Integer.hashCode(muted) + result) * 31;
        result = (Integer.hashCode(accent) + result) * 31;
        return Integer.hashCode(secondary) + result;
    }

    @Override public final String toString() {
        return "Palette(background=" + background + ", muted=" + muted + ", accent=" + accent + ", secondary=" + secondary + ")";
    }
}
