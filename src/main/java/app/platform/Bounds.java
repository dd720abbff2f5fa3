/*
 * Immutable top/bottom integer pair with value equality: two instances holding the same numbers
 * are equal and hash alike.
 */
package app.platform;

public final class Bounds {
    public final int top;
    public final int bottom;

    public Bounds(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Bounds)) return false;
        var bounds = (Bounds) other;
        return top == bounds.top && bottom == bounds.bottom;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so top 2 and bottom 5 hash to 2*31+5 = 67.
        return Integer.hashCode(top) * 31 + Integer.hashCode(bottom);
    }

    @Override
    public String toString() {
        return "Bounds(top=" + top + ", bottom=" + bottom + ")";
    }
}
