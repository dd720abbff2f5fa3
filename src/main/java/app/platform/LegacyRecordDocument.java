/*
 * Immutable value describing a document record by id, name, directory flag and modification time,
 * with value-based equality, hashing and string form.
 */
package app.platform;

import hashing.HashUtils;

public final class LegacyRecordDocument {
    public final boolean directory;
    public final String id;
    public final long modified;
    public final String name;

    public LegacyRecordDocument(String id, String name, boolean directory, long modified) {
        this.id = id;
        this.name = name;
        this.directory = directory;
        this.modified = modified;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LegacyRecordDocument)) {
            return false;
        }
        LegacyRecordDocument legacyRecordDocument = (LegacyRecordDocument) other;
        // Records are equal only when all four fields match; areEqual keeps the id and name
        // comparisons null-tolerant.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.id, legacyRecordDocument.id) && kotlin.jvm.internal.Intrinsics.areEqual(this.name, legacyRecordDocument.name) && this.directory == legacyRecordDocument.directory && this.modified == legacyRecordDocument.modified;
    }

    public final int hashCode() {
        // Folds id, name, directory and modified in that order, with a factor of 31 between steps;
        // HashUtils.addHash brings in the name. These are the same fields that equals compares.
        return Long.hashCode(this.modified) + ((Boolean.hashCode(this.directory) + HashUtils.addHash(this.name, this.id.hashCode() * 31, 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("LegacyRecordDocument(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", directory=");
        sb.append(this.directory);
        sb.append(", modified=");
        sb.append(this.modified);
        sb.append(')');
        return sb.toString();
    }
}
