package app.text;

/** String joins that WidgetHelper calls (an index-check message). */
public final class HashUtils {
    private HashUtils() {
    }

    /** first + a + second + b */
    public static String join(String first, String second, int a, int b) {
        return first + a + second + b;
    }
}
