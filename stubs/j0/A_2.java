// Stand-in for a media library's listener owner that only unreachable library fragments use.
package j0;

public class A_2 {
    public Owner a;

    public static class Owner {
        public Object K;
    }
}
