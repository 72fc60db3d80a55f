/*
 * Detects the host OS family once from the os.name property and caches it; the method is
 * synchronized, so concurrent first calls agree.
 */
package com.zenrelix.ascema.managercore.settings;

public enum Platform {
	
    WINDOWS, OSX, LINUX, UNIX, OTHER;
	
    private static Platform detected = null;

    public static synchronized Platform getPlatform() {
    	if (detected == null) {
	        String os = System.getProperty("os.name");
	
	        // Checks run in order and are case-sensitive, and the first match wins: "Mac OS X"
	        // gives OSX.
	        if (os.contains("Windows")) {
	        	detected = WINDOWS;
	        } else if (os.contains("Mac")) {
	        	detected = OSX;
	        } else if (os.contains("Linux")) {
	        	detected = LINUX;
	        } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
	        	detected = UNIX;
	        } else {
	        	detected = OTHER;
	        }
    	}
        return detected;
    }
}
