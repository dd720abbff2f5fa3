package app.platform;

import N2.l_2;
import O2.f_2;
import O2.g_2;
import android.net.Uri;

// Function reference to the local function `children` of LocalTools.readLegacyTree.
public final class LegacyTreeChildren extends f_2 implements l_2 {
    public final Uri uri;
    public final LocalTools tools;

    /**
     * The name and signature given to the superclass describe the referenced local function.
     */
    public LegacyTreeChildren(Uri uri, LocalTools tools) {
        super(1, g_2.class, "children",
                "readLegacyTree$children(Landroid/net/Uri;Lcom/example/reader_flutter/LocalTools;Ljava/lang/String;)Ljava/util/List;",
                0);
        this.uri = uri;
        this.tools = tools;
    }

    @Override
    public final Object a(final Object o) {
        String relative = (String) o;
        return LocalTools.readLegacyTreeChildren(uri, tools, relative);
    }
}
