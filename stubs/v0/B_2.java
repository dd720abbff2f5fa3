// Stand-in for a media library's load data that only unreachable library fragments use.
package v0;

public class B_2 {
    public Object a;
}
