package app.platform;

import android.content.ContentResolver;
import android.net.Uri;

import app.widget.ReadingCardSupport;

import java.io.File;
import java.io.Serializable;

/**
 * Copies the content behind a Uri into a file, bounded by a byte limit.
 */
public final class UriFileCopier implements N2.q_2 {
    public final ContentResolver contentResolver;

    public UriFileCopier(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public final Object b(Object uriValue, Object targetValue, Serializable limitValue) {
        Uri uri = (Uri) uriValue;
        File target = (File) targetValue;
        // The limit must be a Long; a null value fails on unboxing.
        long limit = (Long) limitValue;
        ContentResolver contentResolver = this.contentResolver;
        O2.h_2.b(contentResolver);
        ReadingCardSupport.copyUriToFileWithLimit(contentResolver, uri, target, limit);
        return A2.i_2.a;
    }
}
