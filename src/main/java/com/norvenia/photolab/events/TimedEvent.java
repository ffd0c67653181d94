package com.norvenia.photolab.events;

/**
 * Base for all events. The session id is fixed at construction and has no setter.
 */
public class TimedEvent {

    private final double sessionId;

    public TimedEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    public static double nextRandom() {
        return  Math.random();
    }


    public double getSessionId() {
        return sessionId;
    }
}
