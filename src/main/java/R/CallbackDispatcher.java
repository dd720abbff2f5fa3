/*
 * Calls every snapshotted callback's onReady when loadState is 1, or onFailed for any other value,
 * on whatever thread runs it. The list is copied at construction, so later changes to the caller's
 * list are not seen.
 */
package R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import widget.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers the load result to each registered callback.
 */
public final class CallbackDispatcher implements Runnable {
  public final ArrayList<InitCallback> callbacks;
  public final int loadState;

  public CallbackDispatcher(@NonNull List<InitCallback> callbacks, int loadState,
                     @Nullable Throwable throwable) {
    WidgetHelper.requireNotNull(callbacks, "initCallbacks cannot be null");
    this.callbacks = new ArrayList<>(callbacks);
    this.loadState = loadState;
  }

  @Override
  public final void run() {
    final int cbSize = callbacks.size();
    // 1 marks a successful load
    if (loadState == 1) {
      for (int i = 0; i < cbSize; i++) {
        callbacks.get(i).onReady();
      }
    } else {
      for (int i = 0; i < cbSize; i++) {
        callbacks.get(i).onFailed();
      }
    }
  }
}
