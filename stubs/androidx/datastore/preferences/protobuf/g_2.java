// Stand-in for protobuf-lite's ByteString (as shaded in androidx.datastore), used only by an unreachable library
// fragment (WidgetHelper.escapeByteString).
package androidx.datastore.preferences.protobuf;

public final class g_2 {
    private final byte[] bytes;

    public g_2(byte[] bytes) {
        this.bytes = bytes;
    }

    public int size() {
        return bytes.length;
    }

    /** byteAt(index) */
    public byte a(int index) {
        return bytes[index];
    }
}
