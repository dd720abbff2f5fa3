// Stand-in for a media library's extra renderer that only unreachable library fragments use.
package R1;

public class a_2 implements j0.i0_2 {
    public a_2(b_2 owner) {}
}
