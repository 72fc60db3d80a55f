/*
 * Pushes the classification model to devices through DeviceService. The bean registers with the
 * MessageBus after injection and unregisters on destroy, so its subscribers receive events only in
 * between. On a model change it serializes the master store's model once and sends it to every
 * device that is connected and managed on this node. On an agent's request it compares model
 * timestamps in epoch seconds and sends only when the server's copy is newer.
 */
package com.zenrelix.ascema.managerservice.controllers.classification;

import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.ClassificationModelChangedEvent;
import com.zenrelix.ascema.managerevents.RequestClassificationModelEvent;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClassificationModelSender {

    private static final Logger LOG = Logger.getLogger(ClassificationModelSender.class.getName());

    /**
     * Same StoreManager instance as the creation and lookup beans.
     */
    private final StoreManager mgr;
    @Autowired
    private DeviceService deviceService;

    public ClassificationModelSender() {
        mgr = StoreManagerInstance.getInstance().getMgr();
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }

    @Subscribe
    void onModelChanged(ClassificationModelChangedEvent ev) {
        try {
            // Serialized once before the loop; an IOException here skips the whole broadcast, so
            // no device is sent anything.
            byte[] model = mgr.getMasterStore().classification().convertToBytesForTransmission();

            for (var reg : deviceService.getAllDevices(false)) {
                if (reg.isConnected() && reg.isIsManagedOnThisNode()) {
                    // send an update to every registered client that is connected to this node
                    deviceService.sendClassificationModel(reg.getDeviceId(), model);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(ClassificationModelSender.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Subscribe
    void onAgentRequestForModel(RequestClassificationModelEvent ev) {
        var cl = mgr.getMasterStore().classification();
        // Both timestamps are epoch seconds. Ours 1000 and theirs 900 sends the model, equal
        // values send nothing, and ours 900 with theirs 1000 only logs warnings.
        var ours = Instant.ofEpochSecond(cl.getTimestamp());
        var theirs = Instant.ofEpochSecond(ev.getTimestamp());
        // The description is used only in log text, with the raw id as fallback; sending still
        // uses the raw id.
        var opt = deviceService.getDeviceFromId(ev.getDeviceId(), true);
        var device = ev.getDeviceId();
        if (opt.isPresent()) {
            device = opt.get().getDeviceDescription();
        }

        // A device holding a newer model is left alone.
        if (ours.isBefore(theirs)) {
            // this is a strange situation!
            LOG.log(Level.WARNING, "Agent {0} has a later version of the model? we have {1} they have {2}", new Object[]{device, ours.toString(), theirs.toString()});
            LOG.log(Level.WARNING, "Doing nothing - delete WORKING_FOLDER/classification folder on the agent if you want to reset this");
        } else if (ours.isAfter(theirs)) {
            LOG.log(Level.INFO, "Sending agent {0} new model, we have {1} they have {2}", new Object[]{device, ours.toString(), theirs.toString()});

            try {
                // Reserialized here; a failure is logged and the agent keeps its older model.
                byte[] model = mgr.getMasterStore().classification().convertToBytesForTransmission();
                deviceService.sendClassificationModel(ev.getDeviceId(), model);
            } catch (IOException ex) {
                Logger.getLogger(ClassificationModelSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            LOG.log(Level.INFO, "Device at current model version {0}", device);
        }
    }
}
