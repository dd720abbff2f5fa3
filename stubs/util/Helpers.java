// Stand-in for library helpers (androidx.core TypefaceCompatUtil temp files, Guava checkNonNegative and
// lenientFormat), used only by unreachable library fragments in ReadingCardSupport.
package util;

import android.content.Context;
import android.content.res.Resources;
import java.io.File;
import java.util.regex.Matcher;

public final class Helpers {
    private Helpers() {
    }

    /** No temporary file is made here; callers treat null as failure. */
    public static File createTempFile(Context context) {
        return null;
    }

    public static boolean copyResourceToFile(File file, Resources resources, int id) {
        return false;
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
