package app.text;

/** String joins that WidgetHelper calls (the widget's week-span and goal labels, and an index-check message). */
public final class HashUtils {
    private HashUtils() {
    }

    /** first + a + second + b */
    public static String join(String first, String second, int a, int b) {
        return first + a + second + b;
    }

    /** prefix + value + suffix */
    public static String wrap(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
