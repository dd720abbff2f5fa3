// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.FlutterException): an error answer of the other side.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
