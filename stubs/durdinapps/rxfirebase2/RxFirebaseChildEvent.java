/*
 * Stand-in for durdinapps.rxfirebase2.RxFirebaseChildEvent (RxFirebase for RxJava 2, a JitPack
 * artifact no registry here serves): one child event of a database query.
 */
package durdinapps.rxfirebase2;

public class RxFirebaseChildEvent<T> {

    public enum EventType {
        ADDED, CHANGED, REMOVED
    }

    private final T mValue;
    private final EventType mEventType;

    public RxFirebaseChildEvent(T value, EventType eventType) {
        mValue = value;
        mEventType = eventType;
    }

    public T getValue() {
        return mValue;
    }

    public EventType getEventType() {
        return mEventType;
    }
}
