/*
 * Holds each device's key pair in a concurrent in-memory map and passes every save to a background
 * writer that persists the keys, encrypted, to a file. The constructor registers the BouncyCastle
 * provider, builds the writer, which loads the existing file, and copies the decoded keys into the
 * map. After that, reads are served from memory only, and destroy stops the writer's thread when
 * Spring disposes of the bean.
 */
package com.zenrelix.ascema.managerservice.persist.keys;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

@Service
public class KeyPairStore implements DisposableBean {

    private static final Logger LOG = Logger.getLogger(KeyPairStore.class.getName());

    private Provider bcProvider;
    private Map<String, KeyPair> map = new ConcurrentHashMap<>();
    private final KeyPairStoreBackgroundWriter writer;

    public KeyPairStore() {
        bcProvider = new  BouncyCastleProvider();
        Security.addProvider( bcProvider );
        writer = new KeyPairStoreBackgroundWriter(bcProvider);
        map = new ConcurrentHashMap<>(writer.getStore());
        LOG.log(Level.INFO, "Loaded {0} keys", map.size());
    }

    @Override
    public void destroy() throws Exception {
        writer.stop();
    }
    
    // for testing only
    void clearForTesting() throws IOException{

        if(!WorkingFolder.isSetForTesting()) {
            throw new AssertionError("no no no");
        }
        
        map.clear();
        writer.cleanForTesting();
    }

    public boolean saveKeyPairForDevice(String deviceId, KeyPair kp) {

        // The map is updated before the writer, so the key can be read at once; a null id throws
        // NullPointerException in the ConcurrentHashMap, while an empty id is kept in memory but
        // skipped by the writer and so not written to the file.
        map.put(deviceId, kp);
        writer.add(deviceId, kp);
        return true;
    }

    public Optional<KeyPair> getKeyPairForDevice(String deviceId) {

        if (map.containsKey(deviceId)) {
            return Optional.of(map.get(deviceId));
        }
        LOG.log(Level.WARNING, "No key found for {0}", deviceId);
        return Optional.empty();
    }
}
