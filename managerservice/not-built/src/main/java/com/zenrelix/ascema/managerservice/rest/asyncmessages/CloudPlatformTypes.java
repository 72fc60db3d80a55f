/*
 * Carries one kind of cloud platform item list to a client as a CLOUD_PLATFORM_OBJECTS message.
 * Each static factory fills exactly one of the five payload fields and leaves the other four null.
 * The message type is the same for every payload, so a receiver tells the payload apart by which
 * getter returns a non-null value.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;

import java.util.List;

public class CloudPlatformTypes extends BaseMessage
{
   /**
    * Changing this value makes instances serialized with the current value fail to deserialize.
    */
   private static final long serialVersionUID = 42L;
   
   private final CloudUsersAndGroups usersAndGroups;
   private final List<JiraProject> projects;
   private final List<AtlassianSpace> spaces;
   private final List<BitbucketRepo> repos;
   private final List<JiraIssueSecurityLevel> securitySchemes;
   
   /**
    * The declared return type is BaseMessage, so a caller must cast the result to reach
    * getSecuritySchemes.
    */
   public static BaseMessage fromSecuritySchemes(List<JiraIssueSecurityLevel> schemes)
   {
      return new CloudPlatformTypes(null, null, null, null, schemes);
   }

   public static CloudPlatformTypes fromUsersAndGroups(CloudUsersAndGroups ug)
   {
      return new CloudPlatformTypes(ug, null, null, null, null);
   }

   public static CloudPlatformTypes fromProjects(List<JiraProject> proj)
   {
      return new CloudPlatformTypes(null, proj, null, null, null);
   }

   public static CloudPlatformTypes fromSpaces(List<AtlassianSpace> spaces)
   {
      return new CloudPlatformTypes(null, null, spaces, null, null);
   }

   public static CloudPlatformTypes fromRepos(List<BitbucketRepo> repos)
   {
      return new CloudPlatformTypes(null, null, null, repos, null);
   }

   /**
    * Package-private, so outside code builds instances only through the factories, each of which
    * passes one non-null argument.
    */
   CloudPlatformTypes(CloudUsersAndGroups usersAndGroups, List<JiraProject> projects, List<AtlassianSpace> spaces, List<BitbucketRepo> repos, List<JiraIssueSecurityLevel> schemes)
   {
      // Every payload kind shares this one type, so the type alone does not say which list is
      // filled.
      super(AsyncMessageType.CLOUD_PLATFORM_OBJECTS);
      this.usersAndGroups = usersAndGroups;
      this.projects = projects;
      this.spaces = spaces;
      this.repos = repos;
      this.securitySchemes = schemes;
   }

   public CloudUsersAndGroups getUsersAndGroups()
   {
      return usersAndGroups;
   }

   public List<JiraProject> getProjects()
   {
      return projects;
   }

   public List<AtlassianSpace> getSpaces()
   {
      return spaces;
   }

   public List<BitbucketRepo> getRepos()
   {
      return repos;
   }

   public List<JiraIssueSecurityLevel> getSecuritySchemes()
   {
      return securitySchemes;
   }
}
