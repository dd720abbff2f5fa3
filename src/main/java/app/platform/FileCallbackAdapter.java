package app.platform;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import O2.f_2;
import N2.q_2;
import A2.i_2;

/**
 * Adapts a three-argument callback to StorageHost.copyDocument. Arguments are cast to Uri, File
 * and a size, and the call returns the same value for every variant.
 */
public final class FileCallbackAdapter extends f_2 implements q_2 {
    public int variant;

    @Override
    public final Object b(Object uriValue, Object fileValue, Serializable sizeValue) {
        switch (variant) {
            case 0:
                {
                    Uri uri = (Uri) uriValue;
                    File file = (File) fileValue;
                    // The size may arrive as any Number and is widened to long.
                    long size = ((Number) sizeValue).longValue();
                    ((StorageHost) this.k).copyDocument(uri, file, size);
                    return i_2.a;
                }
            default:
                {
                    Uri uri = (Uri) uriValue;
                    File file = (File) fileValue;
                    long size = ((Number) sizeValue).longValue();
                    ((StorageHost) this.k).copyDocument(uri, file, size);
                    return i_2.a;
                }
        }
    }

    protected FileCallbackAdapter() {
        super(0, null, null, null, 0);
    }
}
