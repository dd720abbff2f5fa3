// Stand-in for a media library's timestamp search result that only unreachable library fragments use.
package D0;

public final class g_2 {
    public final int a;
    public final long b, c;

    public g_2(int a, long b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
