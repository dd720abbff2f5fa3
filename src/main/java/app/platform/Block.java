/*
 * Immutable value that pairs a text with a long next value, with value equality, hashing and a
 * readable string form.
 */
package app.platform;

import kotlin.jvm.internal.Intrinsics;

public final class Block {
    public final long next;
    public final String text;

    public Block(long next, String text) {
        this.text = text;
        this.next = next;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Block)) {
            return false;
        }
        Block block = (Block) other;
        // Two blocks are equal only when both the text and next match; areEqual also counts two
        // null texts as equal.
        return Intrinsics.areEqual(this.text, block.text) && this.next == block.next;
    }

    public final int hashCode() {
        // Combines the text hash times 31 with the long hash of next, over the same two fields
        // that equals compares.
        return Long.hashCode(this.next) + (this.text.hashCode() * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Block(text=");
        sb.append(this.text);
        sb.append(", next=");
        sb.append(this.next);
        sb.append(')');
        return sb.toString();
    }
}
