package com.zenrelix.ascema.managerservice.messaging;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.zenrelix.ascema.managerservice.persist.keys.KeyPairStore;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * This handles large messages.  LMQ (Large Message Queue) implements JMS MessageListener interface.
 * Messages over 50K are written to files in the large message folder before they are processed.
 * If the current process is terminated when one of these is processing, it will resume processing
 * on restart.
 */
public class LargeMessageHandler implements MessageListener {

    private static final Logger LOG = Logger.getLogger(LargeMessageHandler.class.getName());
    // Big messages are greater than 50K
    private static final int LARGE = 50 * 1024;

    private final String msgFolder;
    private final ILargeMessageProcessor processor;
    private final ThreadPoolExecutor service;
    private AtomicLong counter = new AtomicLong(0);
    private KeyPairStore kpStore;

    /**
     * Creates the LMQ and resubmits any message files left in the large message folder.
     *
     * @param processor the processor that handles the decoded messages
     * @param store the store for searching out keys for file decoding
     */
    LargeMessageHandler(ILargeMessageProcessor processor, KeyPairStore store) {
        // We will dynamically size the pool depending on the Max memory allocated
        // One processor up to 4G, three above 10G or when unlimited, otherwise two
        long maxMemory = Runtime.getRuntime().maxMemory();
        long maxMemoryGig = maxMemory / (1024 * 1024 * 1024);
        int numProcessors = 2;
        // Long.MAX_VALUE means no heap limit was set, so it is treated like a large heap. Integer
        // division floors, so a 4.9G heap counts as 4 and gets one processor.
        if (maxMemory == Long.MAX_VALUE || maxMemoryGig > 10) {
            numProcessors = 3;
        }
        // This check runs last so a small heap always wins over the three-processor case; for
        // example 2G gives 1, 8G gives 2, 12G gives 3.
        if (maxMemoryGig <= 4) {
            numProcessors = 1;
        }
        LOG.log(Level.INFO, "LMQ set to {0} processors Max Memory is {1}G", new Object[]{numProcessors, maxMemoryGig});
        // Core and max sizes are equal and the queue is unbounded, so the pool never grows past
        // numProcessors and excess work waits in the queue.
        service = new ThreadPoolExecutor(numProcessors, numProcessors,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new CustomizableThreadFactory("LMQ-"));
        this.processor = processor;
        kpStore = store;
        msgFolder = WorkingFolder.getLargeMessageFolder();

        // Some files may exist in this folder if restarting and system wasn't shutdown cleanly
        // clear those up first
        File folder = new File(msgFolder);
        String[] files = folder.list();
        // folder.list() returns null when the folder is missing or can't be read, which is treated
        // the same as empty.
        if (files == null || files.length <= 0) {
            return;
        }
        LOG.log(Level.WARNING, "{0} Messages remain in the large message store attempt to process", files.length);
        for (String s : files) {
            service.submit(() -> {
                // Sleep for 3 seconds to allow system to fully come up
                try {
                    // A failed sleep is only logged and the file is still processed.
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(LargeMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                processFile(msgFolder + File.separator + s);
            });
        }
    }

    void stop() {
        // shutdownNow interrupts running tasks and drops queued ones; stored files stay on disk
        // for the next start.
        service.shutdownNow();
    }

    /**
     * Find the private key for this device and decrypt the type of message.
     * @param msg the byte JMS message that has come in
     * @return a Optional empty if it can't be found or if decoding fails
     */
    private Optional<String> getMessageBaseJson(BytesMessage msg) {
        try {
            String deviceId = msg.getStringProperty("ascema-did");
            Optional<KeyPair> kpOpt = kpStore.getKeyPairForDevice(deviceId);
            if (kpOpt.isPresent()) {
                String enc = msg.getStringProperty("TYPE");
                String dec = MessageEncryptor.decrypt(enc, kpOpt.get().getPrivate());
                return Optional.of(dec);
            }
        } catch (JMSException | KeyException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    public void onMessage(Message msg) {
        try {
            // Anything that is not a BytesMessage is logged and dropped.
            if (!(msg instanceof final BytesMessage bm)) {
                LOG.severe("Not a byte message in LargeMessageHandler");
                return;
            }

            Optional<String> basestrOpt = getMessageBaseJson(bm);
            // Unknown device key or failed decryption drops the message without reading its body.
            if (!basestrOpt.isPresent()) {
                LOG.warning("Can't decode large message");
                return;
            }
            final String basestr = basestrOpt.get();
            long len = bm.getBodyLength();
            // The body length is cast to int, so the body must fit in a single array.
            byte[] bytes = new byte[(int)len];
            bm.readBytes(bytes);
            // The body has been copied into bytes, so clearing it releases the message body before
            // the work is queued.
            bm.clearBody();

            // If this is big file then we want to store it before processing
            if (len > LARGE) {
                // Write the message into a file with an unused name
                Long filename = counter.incrementAndGet();
                String filepath = msgFolder + File.separator + filename.toString();
                File f = new File(filepath);
                // The counter restarts at zero on every start while leftover files may still exist
                // from the last run, so names are skipped until an unused one is found.
                while (f.exists()) {
                    filename = counter.incrementAndGet();
                    filepath = msgFolder + File.separator + filename.toString();
                    f = new File(filepath);
                }
                // The file is closed by try-with-resources before the task is submitted, so
                // processFile never reads a half-written file.
                try (final ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filepath))) {
                    oos.writeUTF(basestr);
                    oos.writeLong(len);
                    oos.write(bytes);
                }
                // Start processing only after file is completely written
                final String filepathFinal = filepath;
                service.submit(() -> {
                    processFile(filepathFinal);
                });
            } else {
                service.submit(() -> {
                    processor.processLargeMessage(basestr, bytes);                        
                });
            }
        } catch (JMSException | IOException ex) {
            Logger.getLogger(LargeMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Updates the job state directly, unless the state is finished or cancelled, in which case
     * the update is queued on the large message pool.
     */
    public void insertJobChangeEvent(JobStateUpdater jobStateUpdater, String taskInstanceId, String deviceId,
            JobState state, Optional<Progress> progress, String reason, ActionResult actionResult) {
        // Finished and cancelled states go onto the same pool as large messages; intermediate
        // states are applied at once on the caller's thread.
        if (!state.isFinished() && !state.isCancelled()) {
            jobStateUpdater.updateJobState(taskInstanceId, deviceId, state, progress, reason, actionResult);
        } else {
            service.submit(() -> {
                jobStateUpdater.updateJobState(taskInstanceId, deviceId, state, progress, reason, actionResult);
            });
        }
    }

    /**
     * Read a stored message file, process it and delete the file after success
     * @param filename path of the stored message file
     */
    private void processFile(String filename) {
        try {
            final String basestr;
            final byte []bytes;
            // File layout must match what onMessage writes: UTF type string, then a long length,
            // then exactly that many body bytes; a file cut short makes readFully throw and the
            // file is left in place.
            try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(Paths.get(filename)))){            
                basestr = ois.readUTF();
                long len = ois.readLong();
                bytes = new byte[(int)len];
                ois.readFully(bytes);
            }
            // The file is deleted only after the processor returns without throwing, so a crash or
            // failure mid-processing leaves it to be picked up again on the next start.
            processor.processLargeMessage(basestr, bytes);                        
            File f = new File(filename);
            f.delete();
        } catch (Exception ex) {
            Logger.getLogger(LargeMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
