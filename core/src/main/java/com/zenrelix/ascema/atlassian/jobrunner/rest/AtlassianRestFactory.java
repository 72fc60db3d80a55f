/*
 * Builds logged-in REST clients for Confluence, Jira, Bitbucket and Jira Service Management from
 * cloud credentials, which are either read from the settings singleton or passed in by the caller.
 * Each no-argument method checks the stored credentials and then delegates to its overload that
 * takes credentials. That overload builds one auth token, tries the deployment flavour the
 * credentials name first, then falls back to the other flavour. It returns the first client whose
 * login succeeds. Every failed attempt closes its client and stores the client's message in a
 * static field shared by all four products, and that message becomes the exception text when both
 * attempts fail.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRestOnPrem;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestOnPremise;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRestOnPrem;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRestOnPrem;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AtlassianRestFactory {

    private static final Logger LOG = Logger.getLogger(AtlassianRestFactory.class.getName());

    /**
     * Message from the most recent failed login of any product. It is overwritten by each failure
     * and never reset on success. When both flavours fail, it therefore holds the fallback
     * attempt's message. It starts empty, so getLasterror returns an empty string before the first
     * failure.
     */
    private static String lasterror = "";

    /**
     * Return a confluence connection based on info in settings file, or throw
     * exception if not available, or can't be set up for some reason
     *
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException
     */
    public static ConfluenceRestBase getConfluence() throws NoAtlassianConnectionException {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        // Credentials of any device type other than ATLASSIAN are treated the same as missing
        // credentials, and both cases raise the same exception.
        if (opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {
            
            return getConfluence(opt.get());
            
        } else {
            throw new NoAtlassianConnectionException("no confluence credentials in atlassian rest fac");
        }
    }

    /**
     * Trace: with isCloud true, a ConfluenceV2Rest client logs in first. Only if that login fails
     * is a ConfluenceRestOnPremise client tried against the same host with the same token. The cc
     * argument must not be null, because its getters are called without a check.
     */
    public static ConfluenceRestBase getConfluence(CloudCredentials cc) throws NoAtlassianConnectionException {

        String host = cc.getHost();
        boolean isCloud = cc.isIsCloud();
        // The token is built once before either attempt, so the primary and fallback clients
        // authenticate with the same object.
        IAtlassianAuthToken token = getTokenFromCredentials(cc);

        ConfluenceRestBase ret = null;

        // A null result from a helper means its login failed and its client is already closed.
        // Null is the only signal that triggers the fallback attempt.
        if (isCloud) {
            ret = getCloudConfluence(token, host);
            if (ret == null) {
                ret = getOnPremConfluence(token, host);
            }
        } else {
            ret = getOnPremConfluence(token, host);
            if (ret == null) {
                ret = getCloudConfluence(token, host);
            }
        }

        if (ret != null) {
            return ret;
        } else {
            // When this line runs, both helpers failed, so lasterror holds the message from the
            // second, fallback attempt, not the first.
            throw new NoAtlassianConnectionException(lasterror);
        }
    }

    /**
     * Remembers the last info message logged by any helper, so repeated calls for the same product
     * and host log the connection line only once. For example, two successive getJira calls whose
     * cloud login succeeds log "Get Jira Cloud connection to h" once. If a cloud login fails and
     * on-prem is tried, the on-prem message replaces lastMsg, so the next call logs the cloud line
     * again.
     */
    static String lastMsg = "";

    private static ConfluenceRestBase getOnPremConfluence(IAtlassianAuthToken token, String host) {
        String msg = "Get Confluence OnPrem connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }
        ConfluenceRestBase rest = new ConfluenceRestOnPremise(host, token);
        // The boolean from login alone decides success. On failure, the message is read before
        // close so it reflects the failed login.
        boolean ok = rest.login();
        if (!ok) {
            lasterror = rest.getLastMessage();
            LOG.log(Level.WARNING, "Confluence rest connection for on Prem last error {0}", lasterror);
            rest.close();
        }
        // A failed client has already been closed here, so it is never handed to the caller.
        return ok ? rest : null;
    }

    private static ConfluenceRestBase getCloudConfluence(IAtlassianAuthToken token, String host) {

        String msg = "Get Confluence Cloud connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }

        // Cloud Confluence uses the V2 client class, while the on-premise path uses
        // ConfluenceRestOnPremise. Both are returned through the common ConfluenceRestBase type.
        ConfluenceV2Rest rest = new ConfluenceV2Rest(host, token);
        boolean ok = rest.login();

        if (!ok) {
            lasterror = rest.getLastMessage();
            LOG.log(Level.WARNING, "Confluence rest connection for cloud last error {0}", lasterror);
            rest.close();
        }

        return ok ? rest : null;
    }

    /**
     * Return a Jira connection based on info in settings file, or throw
     * exception if not available, or can't be set up for some reason
     *
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException
     */
    public static JiraRest getJira() throws NoAtlassianConnectionException {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {

            return getJira(opt.get());

        } else {
            throw new NoAtlassianConnectionException("no jira credentials in atlassian rest fac");
        }
    }

    /**
     * Same cloud-first or on-prem-first order with fallback as getConfluence(CloudCredentials). On
     * double failure, the exception carries the fallback attempt's message.
     */
    public static JiraRest getJira(CloudCredentials cc) throws NoAtlassianConnectionException {

        String host = cc.getHost();
        boolean isCloud = cc.isIsCloud();
        IAtlassianAuthToken token = getTokenFromCredentials(cc);

        JiraRest ret = null;

        if (isCloud) {
            ret = getJiraCloud(token, host);
            if (ret == null) {
                ret = getJiraOnPrem(token, host);
            }
        } else {
            ret = getJiraOnPrem(token, host);
            if (ret == null) {
                ret = getJiraCloud(token, host);
            }
        }

        if (ret != null) {
            return ret;
        } else {
            throw new NoAtlassianConnectionException(lasterror);
        }
    }

    private static JiraRest getJiraOnPrem(IAtlassianAuthToken token, String host) {
        String msg = "Get Jira OnPrem connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }
        JiraRest rest = new JiraRestOnPrem(host, token);
        boolean ok = rest.login();
        if (!ok) {
            lasterror = rest.getLastMessage();
            LOG.log(Level.WARNING, "Jira rest connection for on Prem last error {0}", lasterror);
            rest.close();
            // An early return on failure is equivalent to the conditional return used in the cloud
            // helper. Either way, callers receive null only for a client that has been closed.
            return null;
        }
        return rest;

    }

    private static JiraRest getJiraCloud(IAtlassianAuthToken token, String host) {

        String msg = "Get Jira Cloud connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }
        JiraRest rest = new JiraRest(host, token);
        boolean ok = rest.login();
        if (!ok) {
            lasterror = rest.getLastMessage();
            LOG.log(Level.WARNING, "Jira rest connection for cloud last error {0}", lasterror);
            rest.close();
        }
        return ok ? rest : null;
    }

    /**
     * Return a bitbucket connection based on info in settings file, or throw
     * exception if not available, or can't be set up for some reason
     *
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException
     */
    public static BitBucketRest getBitBucket() throws NoAtlassianConnectionException {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {

            return getBitBucket(opt.get());

        } else {
            throw new NoAtlassianConnectionException("no bitbucket credentials in atlassian rest fac");
        }
    }

    /**
     * Only this overload rewrites the host before connecting. The other three products pass
     * cc.getHost() to their clients unchanged.
     */
    public static BitBucketRest getBitBucket(CloudCredentials cc) throws NoAtlassianConnectionException {

        String host = cc.getHost();
        boolean isCloud = cc.isIsCloud();
        IAtlassianAuthToken token = getTokenFromCredentials(cc);
        // This runs after the token is built and before both attempts, so the cloud and on-prem
        // Bitbucket clients, and the helpers' log lines, all see the value returned by
        // CommonUtil.getDomainName rather than the raw host.
        host = CommonUtil.getDomainName(host);

        BitBucketRest ret = null;

        if (isCloud) {
            ret = getCloudBitbucket(token, host);
            if (ret == null) {
                ret = getOnPremBitbucket(token, host);
            }
        } else {
            ret = getOnPremBitbucket(token, host);
            if (ret == null) {
                ret = getCloudBitbucket(token, host);
            }
        }

        if (ret != null) {
            return ret;
        } else {
            throw new NoAtlassianConnectionException(lasterror);
        }
    }

    /**
     * Because lasterror is never cleared, this can return the message of an earlier failure even
     * after later logins succeeded. It can also return a message from a different product.
     */
    public static String getLasterror() {
        return lasterror;
    }

    private static BitBucketRest getOnPremBitbucket(IAtlassianAuthToken token, String host) {

        String msg = "Get Bitbucket OnPrem connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }

        BitBucketRest rest = new BitBucketRestOnPrem(host, token);
        boolean ok = rest.login();

        if (!ok) {
            lasterror = rest.getLastMessage();
            LOG.log(Level.WARNING, "BitBucketRest rest connection for on Prem last error {0}", lasterror);
            rest.close();
            return null;
        }
        return rest;

    }

    private static BitBucketRest getCloudBitbucket(IAtlassianAuthToken token, String host) {

        String msg = "Get Bitbucket Cloud connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }

        BitBucketRest rest = new BitBucketRest(host, token);

        boolean ok = rest.login();
        if (!ok) {
            lasterror = rest.getLastMessage();
            // Unlike the other failure paths, which log at WARNING, a failed cloud Bitbucket login
            // logs at INFO. Callers still see the message through lasterror.
            LOG.log(Level.INFO, "BitBucketRest rest connection for cloud last error {0}", lasterror);
            rest.close();
            return null;
        }
        return rest;

    }

    /**
     * Maps one credentials record to one of two token types. When the bearer flag is set, only the
     * password field is used, as the personal access token, and the user field is ignored.
     * Otherwise the user and password together form a basic-auth token.
     */
    private static IAtlassianAuthToken getTokenFromCredentials(CloudCredentials cc) {
        String apiKey = cc.getPwd();
        String email = cc.getUser();
        boolean isPAT = cc.areUsingBearerToken();

        if (isPAT) {
            return new PersonalAccessToken(apiKey);
        } else {
            return new BasicAuthAtlassianToken(email, apiKey);
        }
    }

    /**
     * Return a jira service management connection based on info in settings
     * file, or throw exception if not available, or can't be set up for some
     * reason
     *
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException
     */
    public static JiraServiceManagementRest getJiraServiceManagement() throws NoAtlassianConnectionException {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {

            return getJiraServiceManagement(opt.get());

        } else {
            throw new NoAtlassianConnectionException("no jira service management credentials in atlassian rest fac");
        }
    }

    /**
     * Same selection and fallback as the other overloads. The on-prem helper builds the OnPrem
     * subclass, so both results share the JiraServiceManagementRest return type.
     */
    public static JiraServiceManagementRest getJiraServiceManagement(CloudCredentials cc) throws NoAtlassianConnectionException {

        String host = cc.getHost();
        boolean isCloud = cc.isIsCloud();
        IAtlassianAuthToken token = getTokenFromCredentials(cc);

        JiraServiceManagementRest ret = null;

        if (isCloud) {
            ret = getJiraServiceManagementCloud(token, host);
            if (ret == null) {
                ret = getJiraServiceManagementOnPrem(token, host);
            }
        } else {
            ret = getJiraServiceManagementOnPrem(token, host);
            if (ret == null) {
                ret = getJiraServiceManagementCloud(token, host);
            }
        }

        if (ret != null) {
            return ret;
        } else {
            throw new NoAtlassianConnectionException(lasterror);
        }
    }

    private static JiraServiceManagementRest getJiraServiceManagementOnPrem(IAtlassianAuthToken token, String host) {
        String msg = "Get Jira service management OnPrem connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }
        // The variable is declared with the concrete OnPrem type but returned as its
        // JiraServiceManagementRest supertype. Callers cannot tell which flavour connected except
        // by inspecting the runtime class.
        JiraServiceManagementRestOnPrem rest = new JiraServiceManagementRestOnPrem(host, token);
        boolean ok = rest.login();
        if (!ok) {
            lasterror = rest.getLastMessage();
            LOG.log(Level.WARNING, "Jira service management rest connection for on Prem last error {0}", lasterror);
            rest.close();
            return null;
        }
        return rest;

    }

    private static JiraServiceManagementRest getJiraServiceManagementCloud(IAtlassianAuthToken token, String host) {
        String msg = "Get Jira service management Cloud connection to " + host;
        if (!lastMsg.equals(msg)) {
            LOG.log(Level.INFO, msg);
            lastMsg = msg;
        }
        JiraServiceManagementRest rest = new JiraServiceManagementRest(host, token);
        boolean ok = rest.login();
        if (!ok) {
            // On failure, the message is captured before close, matching the other helpers, so the
            // exception built by the caller reflects this login attempt.
            lasterror = rest.getLastMessage();
            LOG.log(Level.WARNING, "Jira service management rest connection for cloud last error {0}", lasterror);
            rest.close();
        }
        // Returns the client only after a successful login.
        return ok ? rest : null;
    }

}
