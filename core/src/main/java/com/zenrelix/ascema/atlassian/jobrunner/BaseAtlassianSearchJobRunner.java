/*
 * Base for the per-product Atlassian search runners. At construction it loads the cloud
 * credentials from settings; if none are configured, it logs a warning and falls back to empty
 * Atlassian credentials. It also builds a connect app configuration from the job's host and
 * password, but only when the job asks for the connect app. Stop requests from the IStoppable
 * interface are passed straight to the base runner's stopJob.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.Optional;
import java.util.logging.Logger;

public abstract class BaseAtlassianSearchJobRunner extends BaseSearchJobRunner implements IStoppable{
  
  private static final Logger LOG = Logger.getLogger(BaseAtlassianSearchJobRunner.class.getName());
  
  /**
   * Subclasses read this; it is never null after construction, because it falls back to empty
   * credentials.
   */
  protected CloudCredentials credentials;

  /**
   * Empty unless the job enables the connect app, so subclasses must check it before using it.
   */
  protected final Optional<ConnectAppConfiguration> connectAppConfigOpt;
  /**
   * stoppable
   *
   * @param wp, the work package
   */
  public BaseAtlassianSearchJobRunner(WorkPackage wp) {
    super(wp, wp.job().command().getCommonFilter().get());
  
    Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
    if (opt.isPresent()){
      this.credentials = opt.get();
    }else{
      // not configured...
      LOG.warning("no credentials set in atlassian");
      this.credentials = CloudCredentials.createEmptyCredentials(DeviceType.ATLASSIAN);
    }
    
    // the connect app configuration is only built when the job asks for it
    if(job.isAtlassianUseConnectApp()){
      this.connectAppConfigOpt= Optional.of(
            new ConnectAppConfiguration(job.getAtlassianConnectAppHost(), job.getAtlassianConnectAppPwd()));
    }else{
      this.connectAppConfigOpt= Optional.empty();
    }
    
  }
  
  @Override
  public void stop(StopReason sr, String s) {
    // Passes the stop reason and message to stopJob unchanged.
    stopJob(sr, s);
  }

  
}
