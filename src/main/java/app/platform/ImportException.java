/*
 * Import failure carrying a code; the constructor takes the code, then the message.
 */
package app.platform;

public final class ImportException extends IllegalStateException {
    public final String code;

    public ImportException(String str, String str2) {
        super(str2);
        this.code = str;
    }
}
