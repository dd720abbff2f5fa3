// Stand-in for an emoji-font loader's init callback that only unreachable library fragments use.
package R;

public interface InitCallback {
    void onReady();

    void onFailed();
}
