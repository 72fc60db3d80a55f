/*
 * Flattens a ProgressEvent into a JOB_PROGRESS message. The device and task ids come from the
 * event, and the counters come from its Progress object.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.managerevents.ProgressEvent;

import java.io.Serializable;

public class JobProgress  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String deviceId;
   private final String taskId;
   private final long totalFiles;
   private final long totalSize;
   private final int percentageCompleteGuess;
   /**
    * Kept next to chunksComplete and chunksCompleteWithError so a receiver can derive its own
    * ratio. For example, 25 of 50 chunks complete gives 50%.
    */
   private final int totalChunks;
   private final int chunksComplete;
   private final int chunksCompleteWithError;
   private final long durationSeconds;

   
   public JobProgress(ProgressEvent ev)
   {
      super(AsyncMessageType.JOB_PROGRESS);
      this.deviceId = ev.getDeviceId();
      this.taskId = ev.getTaskId();
      // A null Progress would throw at the next line. Every counter is copied as reported and none
      // is computed here.
      Progress p = ev.getProgress();
      // Stored as given, with no clamping to 0–100 and no recomputation from the chunk counts. For
      // example, with 40 of 100 chunks done the message still carries whatever guess Progress
      // reported.
      this.percentageCompleteGuess = p.getPercentageCompleteGuess();
      this.totalFiles = p.getTotalFiles();
      this.totalSize = p.getTotalSize();
      this.chunksComplete = p.getChunksComplete();
      this.totalChunks = p.getTotalChunks();
      this.chunksCompleteWithError = p.getChunksCompleteWithError();
      this.durationSeconds = p.getDurationSeconds();
   }

   public String getDeviceId()
   {
      return deviceId;
   }
   
   public String getTaskId()
   {
      return taskId;
   }

   public long getTotalFiles()
   {
      return totalFiles;
   }

   public long getTotalSize()
   {
      return totalSize;
   }

   public int getPercentageCompleteGuess()
   {
      return percentageCompleteGuess;
   }

   public int getTotalChunks()
   {
      return totalChunks;
   }

   public int getChunksComplete()
   {
      return chunksComplete;
   }
   
   public int getChunksCompleteWithError()
   {
      return chunksCompleteWithError;
   }

   public long getDurationSeconds()
   {
      return durationSeconds;
   }
}
