/*
 * Sends requests to every Alfresco device that EndpointStore returns, through the out queue. The
 * path check waits on each send's status future, while getAspects queues its requests without
 * waiting.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetAspectsServerMessage;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerpersistence.EndpointStore;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoEndpointService {

    @Autowired
    private EndpointStore endpointStore;

    @Autowired
    private ServerMessagesOutQueue outQueue;

     /**
     * Request a path check from the endpoints
     *
     * @param path
     * @return true if successful
     */
    public boolean checkAlfrescoPath(final String path) {
        // ret becomes true once any Alfresco endpoint reports SENT. It stays false when there are
        // no such endpoints or none of them sent.
        boolean ret = false;
        for (final DeviceRegistration reg : endpointStore.getAll(true, false)) {
            if (reg.getDeviceType().equals(DeviceType.ALFRESCO)) {
                Future<ServerMessagesOutQueue.Status> statusFut = outQueue.sendMessage(reg.getDeviceId(), new CheckPathServerMessage(path), false);
                ServerMessagesOutQueue.Status status;
                try {
                    // get() blocks until the queue reports a status, so endpoints are handled one
                    // at a time. An interrupt or a failure returns false at once, even if an
                    // earlier endpoint reported SENT, and the remaining endpoints are skipped.
                    status = statusFut.get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(AlfrescoEndpointService.class.getName()).log(Level.SEVERE, null, ex);
                    return false;
                }
                if (status.equals(ServerMessagesOutQueue.Status.SENT)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Get a list of all Alfresco aspects from the endpoints
     *
     */
    public void getAspects() {
        // Statuses are ignored; any aspects that come back arrive as separate events.
        for (final DeviceRegistration reg : endpointStore.getAll(true, false)) {
            if (reg.getDeviceType().equals(DeviceType.ALFRESCO)) {
                outQueue.sendMessage(reg.getDeviceId(), new GetAspectsServerMessage(), false);
            }
        }
    }

}
