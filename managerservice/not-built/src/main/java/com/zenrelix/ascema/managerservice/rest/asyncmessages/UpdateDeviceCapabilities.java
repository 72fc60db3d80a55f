/*
 * Builds a DEVICE_CAPABILITIES message from an UpdateDeviceCapabilitiesEvent, keeping the device
 * id and only the display name of each sync folder.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.managerevents.UpdateDeviceCapabilitiesEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateDeviceCapabilities  extends BaseMessage implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String deviceId;
   private final List<String> syncfolders;

   public UpdateDeviceCapabilities(UpdateDeviceCapabilitiesEvent ev)
   {
      super(AsyncMessageType.DEVICE_CAPABILITIES);
      this.deviceId = ev.getDeviceId();
      // Names are added in the order the event returns its folders. The list stays empty when
      // there are none, and a null folder list throws at the loop.
      syncfolders = new ArrayList<String>();
      for(SyncFolder sf : ev.getSyncFolders())
      {
         syncfolders.add(sf.getDisplayName());
      }
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   /**
    * Returns the list held by the message itself, so any change a caller makes also changes the
    * message.
    */
   public List<String> getSyncfolders()
   {
      return syncfolders;
   }
}
