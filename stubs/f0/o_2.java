// Stand-in for a media library's byte buffer that only unreachable library fragments use.
package f0;

public final class o_2 {
    public final byte[] a_3;

    public o_2(int size) {
        this.a_3 = new byte[size];
    }

    public void E(int limit) {}
}
