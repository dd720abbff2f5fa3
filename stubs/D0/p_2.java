// Stand-in for a media library's extractor input that only unreachable library fragments use.
package D0;

public interface p_2 {
    long getPosition();

    long getLength();

    long t();

    void h();

    void i(int length);

    void v(int length);

    void u(byte[] target, int offset, int length);

    int f(byte[] target, int offset, int length);
}
