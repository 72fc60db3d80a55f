package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageBase;

/**
 * Server-to-server contract: send a result, process a message, or send a message directly.
 */
public interface ISlave {
          boolean sendResult(BaseResult result);
      /**
     * Process a JMS message
     *
     * @param base message to process
     */
    void processMessage(AgentMessageBase base);

    void sendMessageDirect(AgentMessageBase fromFCM);
}
