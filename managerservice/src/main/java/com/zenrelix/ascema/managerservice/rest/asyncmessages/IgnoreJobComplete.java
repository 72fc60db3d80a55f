/*
 * Reports a finished ignore job as an IGNORE_JOB_DONE message, with a flag, a pattern display name
 * and an ignore string.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import java.io.Serializable;

public class IgnoreJobComplete extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   private final boolean wasIgnore;
   private final String patternDisplayName;
   private final String ignoreString;

   /**
    * All three values are stored as given. Null strings are accepted and show as "null" in
    * toString.
    */
   public IgnoreJobComplete(boolean wasIgnore, String patternDisplayName, String ignoreString)
   {
      super(AsyncMessageType.IGNORE_JOB_DONE);
      this.wasIgnore = wasIgnore;
      this.patternDisplayName = patternDisplayName;
      this.ignoreString = ignoreString;
   }

   public boolean isWasIgnore()
   {
      return wasIgnore;
   }

   public String getPatternDisplayName()
   {
      return patternDisplayName;
   }

   public String getIgnoreString()
   {
      return ignoreString;
   }   

   /**
    * Used for logging. It lists all three fields in declaration order, and the type ordinal is
    * left out.
    */
   @Override
   public String toString()
   {
      return "IgnoreJobComplete{" + "wasIgnore=" + wasIgnore + ", patternDisplayName=" + patternDisplayName + ", ignoreString=" + ignoreString + '}';
   }
}
