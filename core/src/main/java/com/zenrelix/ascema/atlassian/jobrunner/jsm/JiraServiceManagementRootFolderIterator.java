/*
 * Walks one service desk's queues page by page, turns each request into file records for its
 * fields, comments and attachments, and hands each record to the iteration callback. The run
 * method drives the walk, processRequest builds the records for one request, and processAttachment
 * filters attachments by name and resolves them through the cache. getPermissions builds the
 * permissions for a request once, and all of that request's records share them. The inherited stop
 * flag is checked between pages and before callbacks. The inherited search state records progress
 * and whether the desk finished, so a later run can skip a finished desk.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm;

import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraUserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMCache;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.cache.JSMFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.JSMConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.QueueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDAttachmentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDComment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDCommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDField;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDIssue;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDIssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDParticipantCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDQueue;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.ServiceDesk;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.MimeType;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JiraServiceManagementRootFolderIterator extends BaseIterator implements Runnable
{
  private static final Logger LOG = Logger.getLogger(JiraServiceManagementRootFolderIterator.class.getName());
  
  private final JiraServiceManagementRest rest;
  private final JSMCache cache;
  private final ServiceDesk desk;
  private final IJSMIterationCallback callback;
  private final AtlassianSearchConfiguration config;
  /**
   * Issue keys already handled by this iterator, so an issue listed in several queues is fetched
   * and reported only once.
   */
  private final Set<String> processed = new HashSet<>();
  private final Optional<AtlassianCloudEmailCache> optCloudEmails;
  
  /**
   * The base class takes the delay between files, the common search filters and the saved
   * progress, which becomes searchState.
   */
  JiraServiceManagementRootFolderIterator(JiraServiceManagementRest rest, Optional<AtlassianCloudEmailCache> cloudEmails, 
        JSMCache cache, ServiceDesk desk, int sleepBetweenFilesMs, IJSMIterationCallback callback, AtlassianSearchConfiguration config,
        SearchFilterCommon searchCommon, SearchFolderState progress)
  {
    super(sleepBetweenFilesMs, searchCommon, progress);
    this.rest = rest; 
    this.cache = cache; 
    this.desk = desk; 
    this.callback = callback; 
    this.config = config; 
    this.optCloudEmails = cloudEmails;
  }
  
  @Override
  public String getLoggingName()
  {
    // The project name also labels the worker thread and the log lines.
    return desk.getProjectName();
  }
  
  @Override
  public void run()
  {
    try
    {
      // A desk marked finished by an earlier run is skipped before any queue is fetched.
      if (super.searchState.isComplete()) 
      {
        LOG.log(Level.INFO, "Already processed, skipping project {0}", getLoggingName());
        return;
      }
      Thread.currentThread().setName("Search Service Desk " + getLoggingName());
      LOG.log(Level.INFO, "Start search of {0}", getLoggingName());
      Optional<QueueCollection> queues = rest.getAllQueues(desk);
      if (queues.isPresent())
      {
        for (SDQueue q : queues.get().getQueues())
        {
          Optional<SDIssueCollection> collection = rest.getAllIssues(desk, q);
          // Each pass handles one page of a queue's issues. The Optional becomes empty after the
          // last page or on stop, which ends the loop.
          while (collection.isPresent())
          {
            for (SDIssue i : collection.get().getIssues())
            {
              if (!processed.contains(i.getKey()))
              {
                // The key is recorded before the request is fetched, so a key whose lookup returns
                // empty is not tried again from another queue.
                processed.add(i.getKey());
                Optional<SDRequest> req = rest.getRequestById(i.getKey());
                if (req.isPresent())
                  processRequest(req.get());
              }
              // A stop breaks out of this page after the current issue. The queue loop has no stop
              // check, so each remaining queue still has its first page fetched.
              if (stop) break;
            }
            // A further page is fetched only while the page reports more remain and no stop was
            // requested.
            if (!collection.get().isIsLastPage() && !stop) collection = rest.getMore(collection.get());
            else collection = Optional.empty();
          }
        }
      }
      else
        LOG.warning(() -> "No Queues found in " + getLoggingName());
      // The finished flag is set only after a full pass, so a stopped search leaves the desk open
      // to resume.
      if (!stop)
        super.searchState.setFolderSearchFinished(true);
      Thread.currentThread().setName("Finished Service Management desk " + getLoggingName());
      LOG.log(Level.INFO, "Finished search of {0}", getLoggingName());
    }
    catch (NoAtlassianConnectionException e)
    {
      // A lost connection marks the desk unfinished and reports it. A 500 below is reported
      // without touching the finished flag.
      super.searchState.setFolderSearchFinished(false);
      callback.onNoCloudConnection(e.getMessage());
    }
    catch (FiveHundredException ex)
    {
      // The path is empty because the failure concerns the desk listing rather than one request.
      callback.onServerFiveHundred("", "fetching issues " + ex.getMessage(), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));
    }
  }

  private void processRequest(SDRequest req) throws NoAtlassianConnectionException
  {
    // Only the creation date is read, and it serves as both created and modified, so date
    // filtering works on creation time alone.
    Instant ftModify = req.getCreated().getInstant();
    Instant ftCreate = ftModify;
    boolean dateOk = datesOK(ftModify, ftCreate);
    List<SDField> fields = req.getFields().getFields();
    // Size is the total character count of all field values. For example, values "abc" and "de"
    // give 5. The issue record uses this size, and so does every comment record below.
    long size = 0;
    for (SDField val : fields)
      size += val.getValue().length();
    // If the request fails the date filter, its comments and attachments are skipped too, whatever
    // their own dates.
    if (dateOk)
    {
      // Computed once and shared by the issue, comment and attachment records of this request.
      Set<FilePermission> permissions = getPermissions(rest, optCloudEmails, req, desk, callback);
      // A request with no reporter, or a comment or attachment with no author, gets empty names.
      String reporterName = req.getReporter().map(r -> r.getDisplayName()).orElse("");
      String reporterEmail = req.getReporter().map(r -> r.getEmailOrUserName()).orElse("");
      if (config.isSearchServiceDeskIssues())
      {
        FileDates issueFiledates = new FileDates(ftCreate, ftModify, null);
        JSMFileInfo info = new JSMFileInfo(reporterName, reporterEmail, 
            new JSMConfirmInfo(req), desk.getKey() + "/" + req.getIssueKey(), issueFiledates, 
            size, req.getIssueKey(), MimeType.TEXT, permissions, reporterEmail, false);
        // Each field becomes a sub-part named by the field's label and linked to the request's web
        // page.
        for (SDField entry : fields)
        {
          String val = entry.getValue();
          FileInfoSubPart fis = info.addSubPart(entry.getLabel(), val);
          fis.setLink(req.getWebLink());
        }
        // Checked after the record is built and before the callback, so nothing is reported once a
        // stop is requested.
        if (stop) return;
        callback.callback(req, info, reporterEmail, 
            NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT), false, rest);
        // Progress counts the issue record only; the comment records below do not add to it.
        super.searchState.fileProcessed(size);        
      }
      if (config.isSearchServiceDeskComments())
      {
        Optional<SDCommentCollection> commentOpt = Optional.empty();
        // On-premises servers need a separate comment call, while in the cloud the comments come
        // with the request. A 500 on that call is reported and leaves the comments empty, so
        // attachments are still processed.
        if (rest.isOnPrem())
        {
          try
          {
            commentOpt = rest.getComments(req.getIssueKey());
          }
          catch (FiveHundredException ex)
          {
            callback.onServerFiveHundred(desk.getKey() + "/" + req.getIssueKey() + "/comments", ex.getMessage(), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));
          }
        }
        else
          commentOpt = req.getComments();
        if (commentOpt.isPresent())
        {
          for (SDComment c : commentOpt.get().getComments())
          {
            // Each comment is filtered on its own creation date, which serves as both dates.
            Instant commentModify = c.getCreated().getInstant();
            Instant commentCreated = commentModify;
            boolean commentDatesOK = datesOK(commentModify, commentCreated);
            if (commentDatesOK)
            {
              FileDates commentFiledates = new FileDates(commentCreated, commentModify, null);
              // The path adds " comment " and the comment id. A missing author gives empty name
              // and email.
              JSMFileInfo info = new JSMFileInfo(c.getAuthor().map(a -> a.getDisplayName()).orElse(""), c.getAuthor().map(a -> a.getEmailOrUserName()).orElse(""), 
                  new JSMConfirmInfo(c, req), desk.getKey() + "/" + req.getIssueKey() + " comment " + c.getId(), commentFiledates, 
                  size, req.getIssueKey(), MimeType.TEXT, permissions, c.getAuthor().map(a -> a.getEmailOrUserName()).orElse(""), false);
              // The HTML body is converted to plain text and becomes the single "comment"
              // sub-part.
              String plainText = JiraRootFolderIterator.parseHtmlFields(c.getBody());
              FileInfoSubPart fis = info.addSubPart("comment", plainText);
              fis.setLink(req.getWebLink());
              if (stop) return;
              // The email passed here belongs to the request's reporter, not to the comment's
              // author.
              callback.callback(req, info, reporterEmail, 
                  NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT), false, rest);
            }
          }
        }
      }
      if (config.isSearchServiceDeskAttachments())
      {
        // On-premises requests list their attachments in their fields as one list. In the cloud
        // they are paged through a separate call.
        if (rest.isOnPrem())
        {
          List<SDAttachment> attachments = req.getFields().getAttachments();
          for (SDAttachment attach : attachments)
          {
            processAttachment(req, attach, permissions);
          }
        }
        else
        {
          Optional<SDAttachmentCollection> attachmentOpt = Optional.empty();
          try
          {
            attachmentOpt = rest.getAllAttachments(req.getIssueKey());
          }
          catch (FiveHundredException ex)
          {
            // A 500 on the first page leaves the Optional empty, so no attachments are processed.
            callback.onServerFiveHundred(desk.getKey() + "/" + req.getIssueKey(), ex.getMessage(), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));
          }
          while (attachmentOpt.isPresent())
          {
            for (SDAttachment attach : attachmentOpt.get().getAttachments())
              processAttachment(req, attach, permissions);
            if (!attachmentOpt.get().isIsLastPage() && !stop)
            {
              try
              {
                attachmentOpt = rest.getMore(attachmentOpt.get());              
              }
              catch (FiveHundredException ex)
              {
                // A 500 on a later page ends the paging. Attachments from earlier pages have
                // already been reported.
                callback.onServerFiveHundred(desk.getKey() + "/" + req.getIssueKey(), ex.getMessage(), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));
                attachmentOpt = Optional.empty();
              }
            }
            else attachmentOpt = Optional.empty();
          }
        }
      }
    }    
  }
  
  private void processAttachment(SDRequest req, SDAttachment attach, Set<FilePermission> permissions) throws NoAtlassianConnectionException
  {
    // The creation date serves as both dates for the filter.
    Instant attachtCreated = attach.getCreated().getInstant();
    boolean attachDatesOK = datesOK(attachtCreated, attachtCreated);      
    if (attachDatesOK)
    {
      String name = attach.getFilename();
      // The size counts as processed before the name filter, so attachments skipped below still
      // add to progress.
      super.searchState.fileProcessed(attach.getSize());
      boolean onlyFileNames = false;
      // A matching extension keeps the attachment in full. Failing that, a filename pattern match
      // keeps it with only its name reported. If neither matches, the attachment is dropped.
      if (!extensionMatcher.matches(name))
      {
        if (!super.filenamePatternMatcher.matches(name))
          return;
        else
          onlyFileNames = true;
      }
      Optional<JSMFileInfo> fi = Optional.empty();
      try
      {
        // The cache turns the attachment into a file record. A 500 is reported and leaves fi
        // empty, so no callback follows.
        fi = cache.getFileInfo(attach, desk.getKey() + "/" + req.getIssueKey(), req, extensionMatcher, rest, desk, permissions, 
              callback);
      }
      catch (FiveHundredException ex)
      {
        callback.onServerFiveHundred(desk.getKey() + "/" + req.getIssueKey() + "/" + attach.getFilename(), ex.getMessage(), 
                NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));          
      }
      // The name-only choice made above goes through justFilenameLogic together with the record
      // before the callback.
      if (!stop && fi.isPresent())
        callback.callback(req, fi.get(), attach.getAuthor().map(a -> a.getEmailOrUserName()).orElse(""), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT), 
                  justFilenameLogic(fi.get(), onlyFileNames), rest);
    }
  }
  
  /**
   * Gathers the reporter, every participant across all pages, and then the project-level
   * permissions. A 500 anywhere in the try block stops the gathering and returns what was
   * collected so far. A failure on participants therefore also drops the project permissions,
   * while the reporter is always kept.
   */
  public static Set<FilePermission> getPermissions(JiraServiceManagementRest rest, Optional<AtlassianCloudEmailCache> optCloudEmails, SDRequest req, ServiceDesk desk, IIterationErrorsCallback callback) throws NoAtlassianConnectionException
  {
    Set<FilePermission> ret = new HashSet<>();
    Optional<JiraUser> reporter = req.getReporter();
    if (reporter.isPresent())
      ret.add(FilePermission.newUser(reporter.get().getEmailOrUserName(), reporter.get().getDisplayName(), reporter.get().getAccountId()));
    try
    {
      Optional<SDParticipantCollection> opt = rest.getParticipants(req.getIssueKey());
      while (opt.isPresent())
      {
        List<JiraUser> users = opt.get().getUsers();
        for (JiraUser u : users)
          ret.add(FilePermission.newUser(u.getEmailOrUserName(), u.getDisplayName(), u.getAccountId()));
        if (!opt.get().isIsLastPage())
          opt = rest.getMore(opt.get());
        else
          opt = Optional.empty();
      }
      Set<FilePermission> permissions = JiraUserGroupSpaceCache.getPermissionsForProject(desk, optCloudEmails, rest.getJiraAPI());
      ret.addAll(permissions);
    }
    catch (FiveHundredException ex)
    {
      // This path uses the service desk id from the request, not the desk key used in the other
      // reports.
      callback.onServerFiveHundred(req.getServiceDeskId() + "/" + req.getIssueKey(), ex.getMessage(), 
              NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT));    
    }
    return ret;
  }
}
