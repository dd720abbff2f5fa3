// Stand-in for kotlinx.coroutines' DispatchedContinuation helpers (resumeCancellableWith), used only by an unreachable
// library fragment (ReadingCardSupport.startCancellable).
package dispatch;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class Dispatching {
    private Dispatching() {
    }

    public static void resumeCancellable(Continuation<? super Unit> continuation, Unit value) {
        continuation.resumeWith(value);
    }
}
