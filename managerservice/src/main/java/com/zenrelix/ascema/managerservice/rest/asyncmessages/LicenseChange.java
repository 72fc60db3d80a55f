/*
 * Turns a LicenseChangeEvent into a LICENSE_CHANGE message carrying LicenseDetails.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.managerdomain.web.LicenseDetails;
import com.zenrelix.ascema.managerevents.LicenseChangeEvent;

import java.io.Serializable;

public class LicenseChange  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final LicenseDetails licenseDetails;

   public LicenseChange(LicenseChangeEvent ev)
   {
      super(AsyncMessageType.LICENSE_CHANGE);
      // Builds the details at construction, so the message holds only what the license showed at
      // that moment.
      this.licenseDetails = new LicenseDetails(ev.getLicense());
   }

   public LicenseDetails getLicenseDetails()
   {
      return licenseDetails;
   }

}
