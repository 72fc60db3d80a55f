/**
 * Stand-ins for outside servers that can't be had here, one sub-package each; each has its own
 * {@code main} and serves on a loopback port. Tests start them in their own JVM.
 */
package com.zenrelix.ascema.stubs;
