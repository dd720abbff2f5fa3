/*
 * Reverts a PendingValue when invoked with false: if the value's version still equals the expected
 * one, it restores newValue and clears pending. Otherwise it leaves the value alone. It always
 * returns Unit.
 */
package app.platform;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BooleanCallback implements Function1<Object, Object> { public final PendingValue pending; public final long expected; public final String newValue;
    public BooleanCallback(PendingValue pending, long expected, String newValue) { this.pending = pending; this.expected = expected; this.newValue = newValue; }
    @Override public final Object invoke(Object success) { if (!((Boolean) success)) { if (pending.version == expected) { pending.value = newValue; pending.pending = false; } } return Unit.INSTANCE; }
}
