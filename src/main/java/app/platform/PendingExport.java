/*
 * Immutable value that holds a Flutter result callback together with an export string, a legacy
 * flag and a limit, compared and hashed by all four fields.
 */
package app.platform;

import java.util.Objects;
import io.flutter.plugin.common.MethodChannel.Result;

public final class PendingExport {
    public final Result result;
    public final String export;
    public final boolean legacy;
    public final int limit;

    public PendingExport(Result result, String export, boolean legacy, int limit) {
        this.result = result;
        this.export = export;
        this.legacy = legacy;
        this.limit = limit;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PendingExport)) return false;
        final PendingExport that = (PendingExport) o;
        // result is dereferenced directly, so it must be non-null; export may be null and is
        // compared with Objects.equals.
        return result.equals(that.result) && Objects.equals(export, that.export) && legacy == that.legacy && limit == that.limit;
    }

    @Override
    public int hashCode() {
        int result = this.result.hashCode();
        // A null export contributes 0, which keeps hashing consistent with equals so equal
        // instances hash alike.
        result = 31 * result + (export == null ? 0 : export.hashCode());
        result = 31 * result + Boolean.hashCode(legacy);
        result = 31 * result + limit;
        return result;
    }

    @Override
    public String toString() {
        return "Pending(result=" + result + ", export=" + export + ", legacy=" + legacy + ", limit=" + limit + ")";
    }
}
