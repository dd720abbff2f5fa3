// Stand-in for a media library's seek operation parameters that only unreachable library fragments use.
package D0;

public final class d_2 {
    public final f_2 a;
    public final long b, c, d, e, f;

    public d_2(f_2 a, long b, long c, long d, long e, long f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
