package com.melrerio.qf;

/**
 * A state of a QHsm: handles an event and returns null when it handled it, or its superstate to
 * pass the event up.
 */
public interface QState
{
    /**
     * A returned superstate is handed the same event; null ends the search.
     */
    QState handle(QEvent event);
}
