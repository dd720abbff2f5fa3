// Stand-in for a media library's source event listener that only unreachable library fragments use.
package v0;

public interface I_2 {
    void n(int windowIndex, E_2 periodId, B_2 data);
}
