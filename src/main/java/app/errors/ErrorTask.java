package app.errors;

import io.flutter.plugin.common.MethodChannel;

import widget.WidgetHelper;

/**
 * Answers a book documents call whose work failed, on the UI thread. A failure while reading a
 * linked document (one kept in place by reference) has its own code, so the caller can offer to
 * locate the original again.
 */
public final class ErrorTask implements Runnable {
    public final MethodChannel.Result result;
    public final Exception error;
    public final boolean linked;

    public ErrorTask(MethodChannel.Result result, Exception error, boolean linked) {
        this.result = result;
        this.error = error;
        this.linked = linked;
    }

    @Override
    public void run() {
        result.error(linked ? "linked_document" : "document", WidgetHelper.getStorageErrorMessage(error), null);
    }
}
