package com.norvenia.photolab.events;

/**
 * Pairs an integer code with the base event's timestamp.
 */
public class CodeEvent   extends TimedEvent
{
    public final int code;
    public CodeEvent( double timestamp,  int code)
    {
        super( timestamp );
        this.code  =  code;
    }
}
