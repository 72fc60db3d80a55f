/*
 * Signals a RESULTS_AVAILABLE message giving a device id, a job id and a result count.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import java.io.Serializable;

public class ResultsAvailable extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String deviceId;
   private final String jobId;
   private final int count;

   public ResultsAvailable(String deviceId, String jobId, int count)
   {
      super(AsyncMessageType.RESULTS_AVAILABLE);
      this.deviceId = deviceId;
      // The count is stored as given, so zero or negative values pass through unchecked.
      this.count = count;
      this.jobId = jobId;
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public String getJobId()
   {
      return jobId;
   }

   public int getCount()
   {
      return count;
   }
}
