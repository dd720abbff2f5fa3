/*
 * Immutable record of a channel request awaiting its answer: the method name, the Result that will
 * receive the answer, and three booleans, with equality and hashing over all five fields.
 */
package app.platform;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.internal.Intrinsics;

public final class PendingRequest {

    public final String method;
    public final Result result;
    public final boolean deferred;
    public final boolean linkText;
    public final boolean linkOriginals;

    public PendingRequest(String method, Result result, int flags) {
        // The int form fixes deferred and linkOriginals to false and sets linkText unless bit 8 is
        // set: flags 4 gives linkText true, while flags 8 or 12 give false.
        this(method, result, false, (flags & 8) == 0, false);
    }

    public PendingRequest(String method, Result result, boolean deferred, boolean linkText, boolean linkOriginals) {
        this.method = method;
        this.result = result;
        this.deferred = deferred;
        this.linkText = linkText;
        this.linkOriginals = linkOriginals;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof PendingRequest) && Intrinsics.areEqual(this.method, ((PendingRequest) obj).method) && Intrinsics.areEqual(this.result, ((PendingRequest) obj).result) && this.deferred == ((PendingRequest) obj).deferred && this.linkText == ((PendingRequest) obj).linkText && this.linkOriginals == ((PendingRequest) obj).linkOriginals;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // method and result are dereferenced directly here, so both must be non-null for hashing,
        // even though equals tolerates nulls through Intrinsics.areEqual.
        return (((((((this.method.hashCode() * 31) + this.result.hashCode()) * 31) + Boolean.hashCode(this.deferred)) * 31) + Boolean.hashCode(this.linkText)) * 31) + Boolean.hashCode(this.linkOriginals);
    }

    @Override
    public String toString() {
        return "Pending(method=" + this.method + ", result=" + this.result + ", deferred=" + this.deferred + ", linkText=" + this.linkText + ", linkOriginals=" + this.linkOriginals + ")";
    }
}
