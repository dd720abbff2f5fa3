package app.text;

/** String joins that WidgetHelper calls (an index-check message). */
public final class HashUtils {
    private HashUtils() {
    }

    /** first + firstValue + second + secondValue */
    public static String join(String first, String second, int firstValue, int secondValue) {
        return first + firstValue + second + secondValue;
    }
}
