package com.norvenia.photolab.events;

/**
 * Pairs an integer code with the base event's session id.
 */
public class CodeEvent   extends TimedEvent
{
    public final int code;
    public CodeEvent( double sessionId,  int code)
    {
        super( sessionId );
        this.code  =  code;
    }
}
