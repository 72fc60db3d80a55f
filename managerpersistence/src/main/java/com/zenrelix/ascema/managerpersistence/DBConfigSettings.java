/*
 * Returns a fixed cap of 2000 query parameters; no configuration is read.
 */
package com.zenrelix.ascema.managerpersistence;

public class DBConfigSettings {
 
    public static int getMaxQueryParams() {
        return 2000;
    }
  
}
