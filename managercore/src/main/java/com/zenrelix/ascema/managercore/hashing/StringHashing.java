/*
 * Turns a string into a 16-hex-character fingerprint by hashing its UTF-8 bytes with Guava's
 * 64-bit FarmHash fingerprint, shared by all callers.
 */
package com.zenrelix.ascema.managercore.hashing;

import java.nio.charset.StandardCharsets;

public class StringHashing {
	private static com.google.common.hash.HashFunction func = com.google.common.hash.Hashing.farmHashFingerprint64();
	
	public static String getHashString(String in) {
		return func.newHasher().putString(in, StandardCharsets.UTF_8).hash().toString();
	}    
}
