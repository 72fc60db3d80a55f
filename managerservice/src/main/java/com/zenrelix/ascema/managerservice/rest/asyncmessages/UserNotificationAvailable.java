/*
 * Tells a client that a user's notifications changed, using a USER_NOTIFICATION_CHANGE message
 * that holds the user name.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.managerevents.UserNotificationChangeEvent;

import java.io.Serializable;

public class UserNotificationAvailable  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   public UserNotificationAvailable(UserNotificationChangeEvent ev)
   {
      super(AsyncMessageType.USER_NOTIFICATION_CHANGE);
      this.user = ev.getUsername();
   }

   public String getUser()
   {
      return user;
   }

   /**
    * Declared after the methods but still final, so the constructor must assign it exactly once.
    */
   private final String user;
}
