/*
 * Immutable value for one heatmap day: its date, the recorded seconds (null when unknown), and
 * flags for today and for future days. Equality compares all four fields.
 */
package app.platform;

import java.time.LocalDate;

import kotlin.jvm.internal.Intrinsics;

public final class Cell {
    public final LocalDate date;
    public final Integer seconds;
    public final boolean today;
    public final boolean future;

    public Cell(LocalDate date, Integer seconds, boolean today, boolean future) {
        this.date = date;
        this.seconds = seconds;
        this.today = today;
        this.future = future;
    }

    // heat level: 0 for no reading, then under 15, 30 and 60 minutes, else 4
    public final Integer level() {
        // Example: 0 seconds gives 0, 899 gives 1, 900 gives 2, 1800 gives 3, and 3600 or more
        // gives 4. Null seconds gives a null level rather than 0.
        Integer seconds = this.seconds;
        if (seconds == null) {
            return null;
        }
        if (seconds.intValue() != 0) {
            if (seconds.intValue() < 900) {
                return 1;
            }
            if (seconds.intValue() < 1800) {
                return 2;
            }
            if (seconds.intValue() < 3600) {
                return 3;
            }
            return 4;
        }
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cell)) {
            return false;
        }
        Cell other = (Cell) o;
        if (!Intrinsics.areEqual(date, other.date)) {
            return false;
        }
        if (!Intrinsics.areEqual(seconds, other.seconds)) {
            return false;
        }
        if (today != other.today) {
            return false;
        }
        return future == other.future;
    }

    @Override
    public final int hashCode() {
        LocalDate date = this.date;
        // A null date or null seconds contributes 0, so cells with missing values still hash
        // consistently with equals.
        int result = (date == null ? 0 : date.hashCode()) * 31;
        Integer seconds = this.seconds;
        result = (result + (seconds != null ? seconds.hashCode() : 0)) * 31;
        result = (Boolean.hashCode(today) + result) * 31;
        return Boolean.hashCode(future) + result;
    }

    @Override
    public final String toString() {
        return "Cell(date=" + date + ", seconds=" + seconds + ", today=" + today + ", future=" + future + ")";
    }
}
