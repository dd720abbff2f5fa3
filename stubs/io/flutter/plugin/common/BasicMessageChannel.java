// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.BasicMessageChannel): only its Reply type is used.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    public interface Reply<T> {
        void reply(T reply);
    }
}
