/*
 * Holds a wall-clock deadline in milliseconds, set once in the constructor as the current time
 * plus the duration. hasElapsed compares against it, and await blocks the calling thread until it
 * passes.
 */
package com.meldevo.pcns.sshservice;

import java.util.concurrent.TimeUnit;

public class CountdownTimer
{
    private long targetTime;

    public CountdownTimer( long duration, TimeUnit timeUnit )
    {
        if ( null == timeUnit )
            throw new IllegalArgumentException( "Time unit can't be null." );
        targetTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert( duration, timeUnit );
    }

    public boolean hasElapsed()
    {
        return System.currentTimeMillis() > targetTime;
    }

   public void await()
   {
       while( false == hasElapsed() )
       {
           try
           {
               long timeRemaining = targetTime - System.currentTimeMillis();
               // Sleeps half the remaining time but at least 500 ms. For example, 10000 ms left
               // sleeps 5000, and 300 ms left sleeps 500, so await can return up to about 500 ms
               // late.
               long sleepTime = Math.max( 500L, timeRemaining / 2 );
               TimeUnit.MILLISECONDS.sleep( sleepTime );
           }
           catch( InterruptedException ignored ) { }
       }
   }
}
