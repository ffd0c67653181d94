/*
 * Event holding a failure's Throwable next to the session id TimedEvent keeps.
 */
package com.norvenia.photolab.events;

public class FailureEvent   extends TimedEvent
{
    public final Throwable throwable;
    public FailureEvent( double sessionId,  Throwable throwable)
    {
        super( sessionId );
        this.throwable = throwable;
    }
}
