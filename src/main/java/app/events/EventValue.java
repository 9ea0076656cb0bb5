package app.events;

/** An event that EventEmitter carries. */
public class EventValue {
}
