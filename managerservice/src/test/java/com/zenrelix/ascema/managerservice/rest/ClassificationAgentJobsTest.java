/*
 * Checks that saving a classification model on the manager delivers the same bytes to the running
 * agent's working folder. One user session trains and saves an invoices class over HTTP. The test
 * takes the manager's in-memory model as transmission bytes and waits until the agent's
 * classification/model.bin holds exactly those bytes. It then checks that the file was freshly
 * written, and deletes the class again.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.controllers.classification.StoreManagerInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The classification model through both programs: a model saved on the manager reaches the
 * connected agent, which keeps it in its working folder.
 */
class ClassificationAgentJobsTest extends AgentTestBase {

    @Test
    void aSavedModelReachesTheConnectedAgent() throws Exception {
        Path kept = agentFolder.resolve("classification").resolve("model.bin");
        // A missing file counts as 0, so the later stamp > before check proves a new write even
        // when an earlier run left a model.bin behind.
        long before = Files.exists(kept) ? Files.getLastModifiedTime(kept).toMillis() : 0;
        ClassificationJobsTest.User u = new ClassificationJobsTest.User();
        ClassificationJobsTest.classes(u.add("agentinvoices", "aginv", ClassificationJobsTest.INVOICES));
        assertEquals("true", u.form("save", null));
        var saved = StoreManagerInstance.getInstance().getMgr().getMasterStore().classification();
        byte[] model = saved.convertToBytesForTransmission();
        assertTrue(model.length > 0);

        await("the agent to keep the new model", 60,
                () -> Files.exists(kept) ? Files.readAllBytes(kept) : new byte[0], b -> Arrays.equals(model, b));
        assertArrayEquals(model, Files.readAllBytes(kept));
        long stamp = Files.getLastModifiedTime(kept).toMillis();
        // The file time is cut to whole seconds before it is compared with the saved model's
        // timestamp.
        assertTrue(stamp > before && stamp / 1000 >= saved.getTimestamp(), stamp + " " + before + " " + saved.getTimestamp());
        assertEquals("true", u.form("delete", "agentinvoices"));
    }
}
