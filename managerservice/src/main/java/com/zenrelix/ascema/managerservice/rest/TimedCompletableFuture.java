/*
 * Pairs a CompletableFuture with a wall-clock deadline so a holder can tell when it has waited too
 * long. The deadline is computed from the current time at construction and can be pushed forward
 * with resetTimeout, while the future itself is fixed.
 */
package com.zenrelix.ascema.managerservice.rest;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class TimedCompletableFuture<T>
{
    private final CompletableFuture<T> future;
    private LocalDateTime expires;

    public TimedCompletableFuture( CompletableFuture<T> future, int seconds )
    {
        this.future = future;
        // Example: created with 30 at 12:00:00, it reports expired only after 12:00:30.
        this.expires = LocalDateTime.now().plus( seconds, ChronoUnit.SECONDS );
    }

    public CompletableFuture<T> getFuture()
    {
        return future;
    }

    public void resetTimeout( int seconds )
    {
        this.expires = LocalDateTime.now().plus( seconds, ChronoUnit.SECONDS );
    }

    public boolean expired()
    {
        // The check is strict, so at exactly the deadline the instance is not yet expired; with 0
        // seconds it becomes expired as soon as the clock moves. The future's completion state is
        // not consulted.
        return LocalDateTime.now().isAfter(expires);
    }

    /**
     * Hash and equality include expires, so resetTimeout changes both; reset an instance only
     * while it is not a key in a hash-based collection, or it can no longer be found there.
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 97 * hash + Objects.hashCode( this.future );
        hash = 97 * hash + Objects.hashCode( this.expires );
        return hash;
    }

    @Override
    public boolean equals( Object obj )
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        final TimedCompletableFuture<?> other = (TimedCompletableFuture<?>) obj;
        if(!Objects.equals( this.future, other.future ))
        {
            return false;
        }
        return Objects.equals( this.expires, other.expires );
    }

}
