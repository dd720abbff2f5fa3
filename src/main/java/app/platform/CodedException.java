/*
 * Checked exception carrying a string code alongside its message.
 */
package app.platform;

public final class CodedException extends Exception {
    public final String code;

    public CodedException(String code, String message) {
        super(message);
        this.code = code;
    }
}
