/*
 * Adapts a static child-listing call into a one-argument Kotlin function that is bound to a fixed
 * tree Uri and handler, so a tree walk can call it with each document id.
 */
package app.platform;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import android.net.Uri;

// Function reference to DocumentShareHandler.listChildren for one tree, as importLegacyData walks it.
public final class LegacyTreeChildren extends FunctionReferenceImpl implements Function1 {
    public final Uri uri;
    public final DocumentShareHandler tools;

    public LegacyTreeChildren(Uri uri, DocumentShareHandler tools) {
        // Arity 1 matches invoke; the name and signature strings only describe the referenced
        // function to Kotlin's reflection support.
        super(1, Intrinsics.Kotlin.class, "children",
                "readLegacyTree$children(Landroid/net/Uri;Lcom/example/reader_flutter/LocalTools;Ljava/lang/String;)Ljava/util/List;",
                0);
        this.uri = uri;
        this.tools = tools;
    }

    @Override
    public final Object invoke(final Object documentId) {
        return DocumentShareHandler.listChildren(uri, tools, (String) documentId);
    }
}
