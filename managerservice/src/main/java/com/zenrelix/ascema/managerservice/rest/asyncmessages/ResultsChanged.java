/*
 * Converts the results in a ConfirmResultEvent into a RESULTS_CHANGED message. The message holds
 * the device and job ids and an array of Match objects built from those results.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.managerdomain.datapoint.Match;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerevents.ConfirmResultEvent;

import java.io.Serializable;

public class ResultsChanged  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final Match[] matches;
   private final String deviceId;
   private final String jobId;

   public ResultsChanged(ConfirmResultEvent ev)
   {
      super(AsyncMessageType.RESULTS_CHANGED);
      this.deviceId = ev.getDeviceId();
      this.jobId = ev.getJobId();
      // The array is sized from the result collection, so the loop below fills every slot. With no
      // results, the array is empty and not null.
      matches = new Match[ev.getResults().size()];
      int i = 0;
      // Results keep their iteration order, so three results land at indexes 0, 1 and 2. Each one
      // is wrapped first in MatchStored and then in Match.
      for(IPatternMatchResult pm : ev.getResults())
      {
         Match m = new Match(new MatchStored(pm));
         matches[i] = m;
         i++;
      }
   }

   public Match[] getMatches()
   {
      return matches;
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public String getJobId()
   {
      return jobId;
   }
}
