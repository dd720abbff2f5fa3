// Stand-in for library helpers (Guava checkNonNegative and lenientFormat), used only by unreachable library fragments
// in ReadingCardSupport.
package util;

import java.util.regex.Matcher;

public final class Helpers {
    private Helpers() {
    }

    public static long checkNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
        return value;
    }

    /** Replaces each %s in turn with the next argument. */
    public static String lenientFormat(String template, Object... args) {
        String result = String.valueOf(template);
        for (Object arg : args) {
            result = result.replaceFirst("%s", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return result;
    }
}
