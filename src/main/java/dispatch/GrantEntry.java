package dispatch;

import app.platform.DocumentShareHandler;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Answers a channel result on the thread it is posted to, selected by the kind.
 */
public final class GrantEntry implements Runnable {
  public final Object first;
  public final int kind;
  public final Object second;

  public GrantEntry(Object first, int kind, Object second) {
    this.first = first;
    this.kind = kind;
    this.second = second;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      // A cloud sources read or write finished: answers the stored text (or null) on the main thread.
      case 6: {
        ((Result) this.first).success(this.second);
        return;
      }
      // The excerpt image could not be written or shared: frees the share slot and answers the
      // error, with the same stale-result guard as TaskRunner case 8.
      case 7: {
        final DocumentShareHandler handler = (DocumentShareHandler) this.first;
        final Result result = (Result) this.second;
        if (handler.operationActive) {
          return;
        }
        if ((Result) handler.pendingResult != result) {
          return;
        }
        handler.pendingResult = null;
        result.error("share", "Excerpt image could not be prepared", null);
        return;
      }
      default:
        throw new IllegalArgumentException("Unknown kind " + this.kind);
    }
  }
}
