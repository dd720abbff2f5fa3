/*
 * Pairs an import source with its display name; ImportSessions keeps these under tokens.
 */
package app.platform;

import helpers.StringHelpers;
import kotlin.jvm.internal.Intrinsics;

public final class Selection {
    public final String name;
    public final Object source;

    public Selection(Object obj, String str) {
        this.source = obj;
        this.name = str;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            // name is compared with equals directly, so it must be non-null, while source may be
            // null.
            return (obj instanceof Selection) && Intrinsics.areEqual(this.source, ((Selection) obj).source) && this.name.equals(((Selection) obj).name);
        }
        return true;
    }

    public int hashCode() {
        Object obj = this.source;
        // The fixed limit adds the same constant to every hash, so only source and name tell
        // selections apart.
        return Long.hashCode(536870912L) + StringHelpers.hashStep(this.name, (obj == null ? 0 : obj.hashCode()) * 31, 31);
    }

    public String toString() {
        return "Selection(source=" + this.source + ", name=" + this.name + ", limit=536870912)";
    }
}
