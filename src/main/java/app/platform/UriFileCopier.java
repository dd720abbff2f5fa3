/*
 * Function3 adapter that copies a Uri's content into a file. invoke casts its arguments to Uri,
 * File and a Long limit, passes them with the stored ContentResolver to
 * ReadingCardSupport.copyToFile and returns Unit.
 */
package app.platform;

import android.content.ContentResolver;
import android.net.Uri;

import app.widget.ReadingCardSupport;

import java.io.File;
import java.io.Serializable;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class UriFileCopier implements Function3 {
    public final ContentResolver contentResolver;

    public UriFileCopier(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public final Object invoke(Object uriValue, Object targetValue, Object limitValue) {
        Uri uri = (Uri) uriValue;
        File target = (File) targetValue;
        // Unboxing the limit throws NullPointerException for a null value; wrong argument types
        // fail the casts with ClassCastException.
        long limit = (Long) limitValue;
        Intrinsics.checkNotNull(contentResolver);
        ReadingCardSupport.copyToFile(contentResolver, uri, target, limit);
        return Unit.INSTANCE;
    }
}
