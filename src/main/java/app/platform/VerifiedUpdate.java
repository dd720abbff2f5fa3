/*
 * Pairs an update file with its version string and build number as an immutable value. equals
 * compares all three fields. hashCode folds file, version and build with multiplier 31 and calls
 * methods on file and version directly, so both are expected non-null.
 */
package app.platform;

import java.io.File;
import java.util.Objects;

public final class VerifiedUpdate {
    public final File file;
    public final String version;
    public final long build;

    public VerifiedUpdate(File file, String version, long build) {
        this.file = file;
        this.version = version;
        this.build = build;
    }

    public String toString() {
        return "VerifiedUpdate(file=" + this.file + ", version=" + this.version + ", build=" + this.build + ')';
    }

    public int hashCode() {
        int hash = this.file.hashCode();
        hash = hash * 31 + this.version.hashCode();
        return hash * 31 + Long.hashCode(this.build);
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof VerifiedUpdate)) return false;
        VerifiedUpdate other = (VerifiedUpdate) object;
        if (!Objects.equals(this.file, other.file)) return false;
        if (!Objects.equals(this.version, other.version)) return false;
        if (this.build != other.build) return false;
        return true;
    }
}
