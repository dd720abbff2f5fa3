/*
 * Holds one image as raw bytes with an optional MIME type and a required name, and gives it value
 * equality, hashing and a text form.
 */
package app.platform;

import helpers.StringHelpers;
import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class ImageData {
    public final byte[] bytes;
    public final String mime;
    public final String name;

    public ImageData(byte[] bytes, String mime, String name) {
        // bytes and name throw at construction if null; mime is not checked and may be null.
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        Intrinsics.checkNotNullParameter(name, "name");
        this.bytes = bytes;
        this.mime = mime;
        this.name = name;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageData)) {
            return false;
        }
        ImageData imageData = (ImageData) obj;
        if (!Intrinsics.areEqual(this.bytes, imageData.bytes)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mime, imageData.mime)) {
            return false;
        }
        return Intrinsics.areEqual(this.name, imageData.name);
    }

    public final int hashCode() {
        // The array's content hash is multiplied by 31 before the mime and then the name are
        // folded in.
        int hash = Arrays.hashCode(this.bytes) * 31;
        return this.name.hashCode() + StringHelpers.hashStep(this.mime, hash, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Image(bytes=");
        // Every byte is written out, so the text grows with the image.
        sb.append(Arrays.toString(this.bytes));
        sb.append(", mime=");
        sb.append(this.mime);
        sb.append(", name=");
        return StringHelpers.appendAndFinish(sb, this.name, ")");
    }
}
