/*
 * Event carrying a Throwable together with the session id kept by TimedEvent.
 */
package com.norvenia.photolab.events;

public class ErrorEvent extends TimedEvent {

    public final Throwable throwable;

    public ErrorEvent(double sessionId, Throwable throwable) {
        super(sessionId);
        this.throwable = throwable;
    }
}
