/*
 * Common base for the async messages; stores the message type as an int for sending.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import java.io.Serializable;

public abstract class BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   //ordinal of the message type
   private final int type;

   public BaseMessage(AsyncMessageType type)
   {
      // The ordinal follows the declaration order of AsyncMessageType, so reordering its constants
      // changes every number sent.
      this.type = type.ordinal();
   }

   public int getType()
   {
      return type;
   }
}
