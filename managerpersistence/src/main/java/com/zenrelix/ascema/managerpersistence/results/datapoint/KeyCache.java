/*
 * Caches lists of key strings in Caffeine, each stored as a gzip-compressed Java-serialized byte
 * array. Entries expire ten minutes after writing, and their number is capped at the constructor
 * size. Every get decompresses the stored bytes, so each caller receives its own new list. clear
 * scans the cached keys and removes any whose task ids contain the given id.
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class KeyCache {
	private static final Logger LOG = Logger.getLogger(KeyCache.class.getName());
	private final Cache<Key, byte[]> cache;

	/**
	 * Equality uses List.equals on taskIds, so order matters: ["a","b"] and ["b","a"] are separate
	 * entries.
	 */
	static class Key{
		GroupBy gb;
		List<String> taskIds;
		String key;

		public Key(GroupBy gb, List<String> taskIds, String key){
			this.gb = gb;
			this.taskIds = taskIds;
			this.key = key;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 43 * hash + Objects.hashCode(this.gb);
			hash = 43 * hash + Objects.hashCode(this.taskIds);
			hash = 43 * hash + Objects.hashCode(this.key);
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
			final Key other = (Key) obj;
			if (!Objects.equals(this.key, other.key)) {
				return false;
			}
			if (this.gb != other.gb) {
				return false;
			}
			if (!Objects.equals(this.taskIds, other.taskIds)) {
				return false;
			}
			return true;
		}
	}

	public KeyCache(int size) {
		cache = Caffeine.newBuilder()
				.expireAfterWrite(10, TimeUnit.MINUTES)
				.maximumSize(size)
				.build();
	}

	List<String> get(Key k, Function<? super Key, ? extends List<String>> function){
		// Compression runs only on a miss. If it fails, an empty byte array is cached, and reading
		// it fails to decompress, logs, and returns an empty list.
		return uncompressKeys(cache.get(k, ky->compressKeys(function.apply(k))));

	}

	/**
	 * Invalid keys are collected first and removed afterwards instead of during the scan over the
	 * map's key view.
	 */
	void clear(String taskId) {
		List<Key> toRemove = new ArrayList<>();
		for(Key k : cache.asMap().keySet()) {
			for(String tid : k.taskIds) {
				if(tid.equals(taskId)) {
					toRemove.add(k);
					break;
				}
			}
		}
		for(Key k : toRemove) {
			cache.invalidate(k);
		}
	}

	private byte[] compressKeys(List<String> in) {
		GZIPOutputStream gzipOut = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			gzipOut = new GZIPOutputStream(baos);

			try(ObjectOutputStream objectOut = new ObjectOutputStream(gzipOut)){
				objectOut.writeObject(in);
			}
			// The bytes are read only after the inner try closes the object stream, which closes
			// the gzip stream and writes its trailer. Reading earlier would give incomplete data.
			return baos.toByteArray();


		} catch (IOException ex) {
			LOG.log(Level.SEVERE, null, ex);
		} finally{
			try {
				// This only matters when the object stream was never opened; otherwise the gzip
				// stream is already closed.
				if(gzipOut!=null) gzipOut.close();
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
		}

		return new byte[0];
	}
	

	@SuppressWarnings("unchecked")
	private List<String> uncompressKeys(byte[] in) {
		GZIPInputStream gzipIn = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(in);
			gzipIn = new GZIPInputStream(bais);

			List<String> ret;
			try(ObjectInputStream objectIn = new ObjectInputStream(gzipIn)){
				ret = (List<String>) objectIn.readObject();
			}
			return ret;

		} catch (IOException | ClassNotFoundException ex) {
			LOG.log(Level.SEVERE, null, ex);
		} finally{
			try {
				if(gzipIn!=null) gzipIn.close();
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
		}
		// Any read or class failure yields an empty list, so callers see no keys instead of an
		// exception.
		return Collections.emptyList();		
	}
}
