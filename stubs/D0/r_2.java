// Stand-in for a media library's position holder that only unreachable library fragments use.
package D0;

public final class r_2 {
    public long a;

    public r_2(int unused) {}
}
