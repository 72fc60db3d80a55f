/*
 * Reports a session change for a device as a SESSION_CHANGE message, with the reason converted to
 * text.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.managerevents.SessionChangeEvent;

import java.io.Serializable;

public class SessionChange  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String deviceId;
   private final String reason;

   public SessionChange(SessionChangeEvent ev)
   {
      super(AsyncMessageType.SESSION_CHANGE);
      this.deviceId = ev.getDeviceId();
      // The reason is stored as its toString form, and a null reason throws here.
      this.reason = ev.getReason().toString();
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public String getReason()
   {
      return reason;
   }
}
