/*
 * Exposes BookDocumentChannel.copyDocument on the stored receiver as a Kotlin Function3, so code
 * that expects a three-argument function can start a document copy and get Unit back.
 */
package app.platform;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.functions.Function3;
import kotlin.Unit;

/**
 * Adapts a three-argument callback to BookDocumentChannel.copyDocument. Arguments are cast to Uri, File
 * and a size, and the call returns the same value for every variant.
 */
public final class FileCallbackAdapter extends FunctionReferenceImpl implements Function3 {
    /**
     * Picks the switch branch in invoke; 0 and every other value make the same copy call.
     */
    public int variant;

    @Override
    public final Object invoke(Object uriValue, Object fileValue, Object sizeValue) {
        switch (variant) {
            case 0:
                {
                    Uri uri = (Uri) uriValue;
                    File file = (File) fileValue;
                    // The size may be any Number, so an Integer 4096 becomes 4096L; anything else
                    // throws ClassCastException before copyDocument runs.
                    long size = ((Number) sizeValue).longValue();
                    ((BookDocumentChannel) this.receiver).copyDocument(uri, file, size);
                    return Unit.INSTANCE;
                }
            default:
                {
                    Uri uri = (Uri) uriValue;
                    File file = (File) fileValue;
                    long size = ((Number) sizeValue).longValue();
                    ((BookDocumentChannel) this.receiver).copyDocument(uri, file, size);
                    return Unit.INSTANCE;
                }
        }
    }

    protected FileCallbackAdapter() {
        super(0, null, null, null, 0);
    }
}
