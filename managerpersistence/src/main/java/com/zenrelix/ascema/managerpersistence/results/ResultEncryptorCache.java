/*
 * Supplies one MatchingTextEncryptor per device id from a shared, process-wide cache.
 */
package com.zenrelix.ascema.managerpersistence.results;

import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultEncryptorCache {
    private final static Logger LOG = Logger.getLogger(ResultEncryptorCache.class.getName());

    /**
     * Holds at most 20 device encryptors; each entry expires 30 days after it was created.
     */
    private final Cache<String, MatchingTextEncryptor> encryptorCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.DAYS)
            .maximumSize(20)
            .build();

    /**
     * The holder class defers creating the instance until getInstance first runs, and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        public static final ResultEncryptorCache INSTANCE = new ResultEncryptorCache();
    }

    public static ResultEncryptorCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ResultEncryptorCache() {
    }

    public MatchingTextEncryptor getEncryptorForDeviceId(String deviceId) {
        try {
            // The loader runs only when the device id is absent, and concurrent callers for the
            // same id wait for one load.
            return encryptorCache.get(deviceId, () -> new MatchingTextEncryptor(deviceId));
        } catch (ExecutionException ex) {
            LOG.log(Level.SEVERE, ex.getMessage());
            // If loading fails, the error is logged and a new encryptor is returned without being
            // cached.
            return new MatchingTextEncryptor(deviceId);
        }
    }
}
