// Stand-in for kotlinx.coroutines' AbstractCoroutine (a coroutine that is its own continuation), used only by an
// unreachable library fragment (ReadingCardSupport.startCancellable).
package coroutine;

import kotlin.coroutines.Continuation;

public abstract class BaseCoroutine implements Continuation<Object> {
}
