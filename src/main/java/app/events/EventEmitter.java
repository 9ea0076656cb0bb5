package app.events;

import F6.S_2;
import F6.T_2;

import kotlinx.coroutines.channels.BufferOverflow;

import kotlin.Unit;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import j6.c_2;

public final class EventEmitter {

    /**
     * Capacity 1 with DROP_OLDEST: an unconsumed event is replaced by the next one instead of
     * making the sender wait.
     */
    public final S_2 events = T_2.b(1, BufferOverflow.DROP_OLDEST);

    public final Object emit(EventValue event, c_2 continuation) {
        Object result = events.g(event, continuation);
        // Any non-suspended result becomes Unit, so callers only tell suspension from completion.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    public final void tryEmit(EventValue event) {
        events.e(event);
    }

}
