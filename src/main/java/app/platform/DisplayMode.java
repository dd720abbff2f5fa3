/*
 * Immutable value for one display mode, holding its id, pixel size and refresh rate, compared and
 * hashed over all four fields.
 */
package app.platform;

public final class DisplayMode {

    public final int id;
    public final int width;
    public final int height;
    public final float rate;

    public DisplayMode(int id, int width, int height, float rate) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.rate = rate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // Float.compare treats two NaN rates as equal and 0.0f and -0.0f as different, which
            // matches Float.hashCode, so equal modes share a hash.
            return (obj instanceof DisplayMode) && this.id == ((DisplayMode) obj).id && this.width == ((DisplayMode) obj).width && this.height == ((DisplayMode) obj).height && Float.compare(this.rate, ((DisplayMode) obj).rate) == 0;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the four field hashes together with a multiply-by-31 chain.
        return (((((Integer.hashCode(this.id) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height)) * 31) + Float.hashCode(this.rate);
    }

    @Override
    public String toString() {
        return "Mode(id=" + this.id + ", width=" + this.width + ", height=" + this.height + ", rate=" + this.rate + ")";
    }
}
