package com.norvenia.photolab.events;

/**
 * Base for all events. The timestamp is fixed at construction and has no setter.
 */
public class TimedEvent {

    private final double timestamp;

    public TimedEvent(double timestamp) {
        this.timestamp = timestamp;
    }

    public static double nextRandom() {
        return  Math.random();
    }


    public double getTimestamp() {
        return timestamp;
    }
}
