package app.platform;

/**
 * Value pair of offset and size. equals and hashCode use both fields, so equal ranges match as map
 * keys.
 */
public final class LinkedDocumentRange {
    public final long offset;
    public final long size;

    public LinkedDocumentRange(long offset, long size) {
        this.offset = offset;
        this.size = size;
    }

    /**
     * The range of an opened file or asset: a negative declared length runs from start to the
     * end of the logical size. The hint only decides what the caller reports.
     */
    public static LinkedDocumentRange createRange(long start, long declaredLength, long logicalSize, String rangeHint) {
        return new LinkedDocumentRange(start, declaredLength >= 0 ? declaredLength : logicalSize - start);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LinkedDocumentRange)) {
            return false;
        }
        LinkedDocumentRange linkedDocumentRange = (LinkedDocumentRange) other;
        return this.offset == linkedDocumentRange.offset && this.size == linkedDocumentRange.size;
    }

    public final int hashCode() {
        // For example, offset 1 and size 2 give 1 × 31 + 2 = 33.
        return Long.hashCode(this.size) + (Long.hashCode(this.offset) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("LinkedDocumentRange(offset=");
        sb.append(this.offset);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(')');
        return sb.toString();
    }
}
