/*
 * Sends a JOB_STATE_UPDATE message naming a task, its device and a numeric state.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

public class JobUpdate  extends BaseMessage
{
   private static final long serialVersionUID = 1L;
   
   private final String taskId;
   private final String deviceId;
   /**
    * Kept as the raw int the caller passed, with no range check against any state set.
    */
   private final int state;

   public JobUpdate(String taskId, String deviceId, int state)
   {
      super(AsyncMessageType.JOB_STATE_UPDATE);
      this.taskId = taskId;
      this.deviceId = deviceId;
      this.state = state;
   }

   public String getTaskId()
   {
      return taskId;
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public int getState()
   {
      return state;
   }   
}
