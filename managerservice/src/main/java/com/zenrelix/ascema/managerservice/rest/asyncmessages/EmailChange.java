/*
 * Wraps an EmailChangeEvent as an EMAIL_CHANGE message holding the device id and new email.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.managerevents.EmailChangeEvent;

import java.io.Serializable;

public class EmailChange  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   private final String deviceId;
   private final String email;

   /**
    * Values are copied from the event at construction, with no checks on either.
    */
   public EmailChange(EmailChangeEvent ev)
   {
      super(AsyncMessageType.EMAIL_CHANGE);
      this.deviceId = ev.getDeviceId();
      this.email = ev.getEmail();
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public String getEmail()
   {
      return email;
   }

}
