/*
 * Wraps a DeviceLogAvailableEvent as a DEVICE_LOG_AVAILABLE message, copying the device id and log
 * text.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.managerevents.DeviceLogAvailableEvent;

import java.io.Serializable;

public class DeviceLog  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String deviceId;
   private final String log;

   /**
    * Both values are read once here, so later changes to the event do not show in the message.
    */
   public DeviceLog(DeviceLogAvailableEvent ev)
   {
      super(AsyncMessageType.DEVICE_LOG_AVAILABLE);
      this.deviceId = ev.getDeviceId();
      this.log = ev.getLog();
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public String getLog()
   {
      return log;
   }
   
   
}
