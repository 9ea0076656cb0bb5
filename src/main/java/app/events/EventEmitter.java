/*
 * Broadcasts EventValue items through a shared flow with no replay and a one-slot buffer that
 * drops the oldest event when full, so a slow collector loses events rather than holding up the
 * emitter.
 */
package app.events;

import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import kotlinx.coroutines.channels.BufferOverflow;

import kotlin.Unit;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.Continuation;

public final class EventEmitter {

    public final MutableSharedFlow events = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);

    public final Object emit(EventValue event, Continuation continuation) {
        Object result = events.emit(event, continuation);
        // Passes the suspension marker through unchanged so the calling coroutine suspends.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    public final void tryEmit(EventValue event) {
        events.tryEmit(event);
    }

}
