/*
 * Immutable pair of a day string and its verified seconds, compared and hashed by both fields.
 */
package app.platform;

import kotlin.jvm.internal.Intrinsics;

public final class Day {
    public final String date;
    public final Integer seconds;

    public Day(String date, Integer seconds) {
        this.date = date;
        this.seconds = seconds;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Day)) {
            return false;
        }
        Day other = (Day) o;
        if (!Intrinsics.areEqual(date, other.date)) {
            return false;
        }
        if (!Intrinsics.areEqual(seconds, other.seconds)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Assumes date is non-null, as ReadingStats always supplies an empty string for a missing
        // date; only seconds may be null.
        int result = date.hashCode() * 31;
        Integer seconds = this.seconds;
        return result + (seconds == null ? 0 : seconds.hashCode());
    }

    @Override
    public final String toString() {
        return "Day(date=" + date + ", seconds=" + seconds + ")";
    }
}
