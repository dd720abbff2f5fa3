/*
 * Completes initialization when the metadata result arrives. It stores the result and a new
 * UriRegistry in the shared LoaderState. Then, under the store's write lock, it marks the load
 * successful and drains the pending callbacks, and it posts them to the main handler so they run
 * outside the lock. Failures go to the store's fail method.
 */
package R;

import json.JsonValueParser;
import metadata.AudioAttributesHelper;
import registry.UriRegistry;
import widget.WidgetHelper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;

public final class DelegatingInitCallback extends WidgetHelper {
  public final LoaderState state;

  public DelegatingInitCallback(LoaderState state) {
    this.state = state;
  }

  @Override
  public final void handleEvent(AudioAttributesHelper result) {
    state.metadata = result;
    state.loader = new UriRegistry(state.metadata, new JsonValueParser(12), state.store.options);
    LoaderCore store = state.store;
    ArrayList callbacks = new ArrayList<>();
    ((ReadWriteLock) store.initLock).writeLock().lock();
    try {
      // 1 marks a successful load
      store.loadState = 1;
      callbacks.addAll(store.initCallbacks);
      store.initCallbacks.clear();
    } finally {
      ((ReadWriteLock) store.initLock).writeLock().unlock();
    }
    store.mainHandler.post(new CallbackDispatcher(callbacks, store.loadState, null));
  }

  @Override
  public final void onFailure(Throwable throwable) {
    state.store.fail(throwable);
  }
}
