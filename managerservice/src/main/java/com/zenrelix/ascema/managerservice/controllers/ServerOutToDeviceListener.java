/*
 * Callback a device connection registers with ServerMessagesOutQueue to receive notifications,
 * either alone or with a byte payload.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;

public interface ServerOutToDeviceListener {

  public void notify(ServerNotificationBase notification);
  public void notifyByte(ServerNotificationBase notification, byte[] data);

}
