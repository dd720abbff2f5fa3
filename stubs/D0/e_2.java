// Stand-in for a media library's seek segment that only unreachable library fragments use.
package D0;

public final class e_2 {
    public long a, b, c, d, e, f, g, h;

    public e_2(long a, long b, long c, long d, long e, long f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public static long a(long target, long floorTime, long ceilingTime, long floorPosition, long ceilingPosition, long frameBytes) {
        return floorPosition;
    }
}
