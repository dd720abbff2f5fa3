/*
 * Wraps another WidgetHelper callback and forwards the result or failure to it, then shuts down
 * the given executor in a finally block. The executor stops accepting work even when the delegate
 * throws, while already queued tasks still run.
 */
package R;

import androidx.annotation.NonNull;

import metadata.AudioAttributesHelper;
import widget.WidgetHelper;

import java.util.concurrent.ThreadPoolExecutor;

public final class ShutdownAfterCallback extends WidgetHelper {
  public final WidgetHelper delegate;
  public final ThreadPoolExecutor executor;

  public ShutdownAfterCallback(@NonNull WidgetHelper delegate, @NonNull ThreadPoolExecutor executor) {
    this.delegate = delegate;
    this.executor = executor;
  }

  @Override
  public final void handleEvent(AudioAttributesHelper result) {
    try {
      delegate.handleEvent(result);
    } finally {
      executor.shutdown();
    }
  }

  @Override
  public final void onFailure(Throwable throwable) {
    try {
      delegate.onFailure(throwable);
    } finally {
      executor.shutdown();
    }
  }
}
