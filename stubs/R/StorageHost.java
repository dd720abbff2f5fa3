// Stand-in for an emoji-font loader's font request config that only unreachable library fragments use.
package R;

public class StorageHost {
    public FontProviderState state;
}
