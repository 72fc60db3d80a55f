/*
 * Pairs a file event callback with the named area it watches, giving the value that the callback
 * tree stores in hash sets and returns on lookup. Equality needs both parts to match, while the
 * hash uses only the callback, so one callback registered for several areas gives distinct entries
 * that share a hash.
 */
package com.zenrelix.ascema.agent.rt.endpoint;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.util.Objects;

/**
 *
 * 
 * links a callback and an area
 * 
 */
public class CallbackArea {
    private final  IFileEventCallback callback;
    private final NamedArea area;
    public CallbackArea(IFileEventCallback callback, NamedArea area)    {
        this.callback=callback;
        this.area=area;
    }

    public IFileEventCallback getCallback() {
        return callback;
    }

    public NamedArea getArea() {
        return area;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.callback);
      
        return hash;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CallbackArea other = (CallbackArea) obj;
        if (!Objects.equals(this.callback, other.callback)) {
            return false;
        }
        if (!Objects.equals(this.area, other.area)) {
            return false;
        }
        return true;
    }

   
    
}
