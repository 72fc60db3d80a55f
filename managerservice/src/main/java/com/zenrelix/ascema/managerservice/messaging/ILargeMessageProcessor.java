/*
 * Callback contract that receives a byte payload together with the device it came from.
 */
package com.zenrelix.ascema.managerservice.messaging;

@FunctionalInterface
public interface ILargeMessageProcessor {
    void processLargeMessage(String fromDevice, byte[] under);
}
