package com.melrerio.qf;

/** The framework's service: publish-subscribe of events among active objects, and their timers. */
public interface QFJService
{
    /** Sizes the signal table (signals 0..maxSignal) and the queue of each subscriber. */
    void init(int maxSignal, int maxQueueEntries);

    /** Prepares a pool of events of the given class. */
    void initPool(Class eventClass, int size);

    /** Delivers the event to every active object subscribed to its signal. */
    void publish(QEvent event);

    /**
     * Makes the active object receive every event later published with this signal.
     */
    void subscribe(QActive activeObject, int signal);

    /**
     * Stops delivery of this signal to the active object.
     */
    void unsubscribe(QActive activeObject, int signal);

    /** Adds the timer to those this service counts down on each tick. */
    void scheduleTimer(QTimer timer);

    /** Called by the TickGenerator once a tick. */
    void tick();
}
