/*
 * Persists device key pairs to one file in the key store folder, rewriting the whole file from an
 * in-memory set on a single background thread. Each entry holds the key pair as encrypted PEM,
 * with the device id as its password. The whole set is then Java-serialised and encrypted again
 * with a jasypt binary encryptor. The constructor loads and decrypts the file once, getStore turns
 * the entries back into key pairs for KeyPairStore, and add updates the set and queues a throttled
 * write.
 */
package com.zenrelix.ascema.managerservice.persist.keys;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Provider;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.binary.BasicBinaryEncryptor;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class KeyPairStoreBackgroundWriter {

    public static class KPAndDevice implements Serializable {

        /**
         * Fixed, so that files written earlier still deserialise after compatible changes to this
         * class.
         */
        private static final long serialVersionUID = 42L;
        byte[] kp;
        String devId;

        public KPAndDevice(byte[] kp, String devId) {
            this.kp = kp;
            this.devId = devId;
        }
    }
    private static final Logger LOG = Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName());
    private static final String FILENAME = "ks.npkcs12";
    private final File file;
    private final Set<KPAndDevice> store;
    BasicBinaryEncryptor binaryEncryptor = new BasicBinaryEncryptor();
    /**
     * One worker thread and an unbounded queue, so writes run one at a time in submit order and
     * add never waits for the disk.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new CustomizableThreadFactory("KeyPairStoreBackgroundWriter-"));

    public KeyPairStoreBackgroundWriter(Provider bcProvider) {
        // The file password is the ASCEMA_KS_PW system property if set, otherwise a fixed prefix
        // plus the key-file secret from settings, and either way it is wrapped in fixed text;
        // changing any part leaves the existing file undecryptable.
        String pw = System.getProperty("ASCEMA_KS_PW");
        
        if(null == pw){
            pw = "##KSPersistence##" + SettingsFile.getInstance().getKeyFileSec();
        }
        
        String journalEncryptStr = "PASSWORD_PREFIX_PLACEHOLDER" + pw + "PASSWORD_SUFFIX_PLACEHOLDER";

        binaryEncryptor.setPassword(journalEncryptStr);
        String ksFolder = WorkingFolder.getKeyStoreFolder();
        String filePath = ksFolder + File.separator + FILENAME;
        file = new File(filePath);
        try {
            // Creates an empty file only when none exists; if creation fails, File.length()
            // returns 0 for a missing file, so the load below is skipped and the set starts empty.
            file.createNewFile();
        } catch (IOException ex) {
            Logger.getLogger(KeyPairStore.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (file.length() != 0) {
            byte[] fileContent = null;
            try {
                fileContent = Files.readAllBytes(file.toPath());
            } catch (IOException ex) {
                Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (fileContent != null) {

                // If decryption or deserialisation fails an empty set is used, and the next write
                // overwrites the old file with it.
                store = Collections.synchronizedSet(bin2KeyPairList(fileContent));
            } else {
                store = Collections.synchronizedSet(new HashSet<>());
            }

        } else {
            store = Collections.synchronizedSet(new HashSet<>());
        }

    }

    public void stop() {
        executor.shutdown();

    }

    /**
     * Each entry is decrypted with its own device id as the PEM password; an entry that fails with
     * IOException is logged and left out, so the map can hold fewer keys than the file.
     */
    Map<String, KeyPair> getStore() {

        Map<String, KeyPair> ret = new HashMap<>();

        for (KPAndDevice kpd : store) {

            try {
                KeyPair kp = PemStore.decKey(kpd.kp, kpd.devId);
                ret.put(kpd.devId, kp);
            } catch (IOException ex) {
                Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return ret;
    }

    void cleanForTesting() {

        try {
            file.delete();
            file.createNewFile();
        } catch (IOException ex) {
            Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void add(String devId, KeyPair kp) {
        // The id is also the PEM password below, so a null or empty id is dropped before anything
        // is encrypted.
        if (devId == null || devId.isEmpty()) {
            LOG.warning("no deviceId in add");
            return;
        }

        try {
            byte[] arr = PemStore.encKey(kp, devId);

            KPAndDevice kpd = new KPAndDevice(arr, devId);

            // The set has no equals override, so an earlier entry for the same device is removed
            // before the new one is added.
            synchronized (store) {
                store.removeIf(e -> devId.equals(e.devId));
                store.add(kpd);
            }

            // Each add queues its own task. With three quick adds, the first task sleeps 40 ms
            // while two more queue; its write sees a queue size of 2 and returns, the second sees
            // 1 and returns, and only the third writes. Because write serialises the whole set,
            // that single write covers all three keys.
            executor.submit(() -> {
                try {
                Thread.sleep(40); // throttle writes a bit
            } catch (InterruptedException ex) {
                Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName()).log(Level.SEVERE, null, ex);
            }

            write();
            });
                        

        } catch (IOException ex) {
            Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName()).log(Level.SEVERE, null, ex);
        }

        
    }

    void write() {
        // Allow for throttling:
        if (executor.getQueue().size() > 0) {
            return;
        }

        byte[] bytes;

        // The lock stops add from changing the set while it is being serialised; the file write
        // itself happens outside the lock.
        synchronized (store) {
            bytes = keyPairList2Bin(store);
        }

        // FileOutputStream truncates the file, so each write replaces the whole content rather
        // than appending to it.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(KeyPairStoreBackgroundWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reverses keyPairList2Bin: the jasypt decrypt comes first, then Java deserialisation; the
     * cast is unchecked, so element types are not checked here.
     */
    private Set<KPAndDevice> bin2KeyPairList(byte[] in) {

        byte[] data;

        try {
            data = binaryEncryptor.decrypt(in);
        } catch (EncryptionOperationNotPossibleException e) {
            LOG.log(Level.SEVERE, "Failed to decrypt file {0}", e.getMessage());
            // mutable, so that new keys can still be added afterwards
            return new HashSet<>();
        }

        try (ByteArrayInputStream b = new ByteArrayInputStream(data);
                ObjectInputStream o = new ObjectInputStream(b)) {
            Object obj = o.readObject();
            return (Set<KPAndDevice>) obj;

        } catch (IOException | ClassNotFoundException e) {
            LOG.severe(e.getLocalizedMessage());
            return new HashSet<>();
        }
    }

    /**
     * Serialises the set object as passed, including its synchronized wrapper, then encrypts the
     * bytes; on IOException it logs and returns null.
     */
    private byte[] keyPairList2Bin(Set<KPAndDevice> kp) {

        try (ByteArrayOutputStream b = new ByteArrayOutputStream();
                ObjectOutputStream o = new ObjectOutputStream(b)) {
            o.writeObject(kp);
            return binaryEncryptor.encrypt(b.toByteArray());
        } catch (IOException e) {
            LOG.severe(e.getLocalizedMessage());
            return null;
        }
    }
}
