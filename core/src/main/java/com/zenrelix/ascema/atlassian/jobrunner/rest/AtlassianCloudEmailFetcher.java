/*
 * Maps Atlassian account ids to emails by form POSTs to the app at appUrl, each carrying the
 * password encrypted by SharedSecretEncryptor as "ss" and the wiki base URL as "bu". fetchAll
 * replaces the in-memory accountIdToEmail map from one decrypted, decompressed JSON reply, which
 * getStoredEmailForAccountId then reads without network calls; fetchEmailForAccountId asks for one
 * id and does not store the result. sync and remoteIsDirty send the same two fields to other
 * endpoints. Both POST helpers turn failures into empty results and record the cause in lastError,
 * which only test() clears before it calls sync.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.connectappcommon.BinaryArrayEncryptor;
import com.zenrelix.ascema.connectappcommon.RejectReason;
import com.zenrelix.ascema.connectappcommon.SharedSecretEncryptor;
import com.zenrelix.ascema.connectappcommon.ZipUtil;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** the Email fetcher that is employed by the {AtlassianCloudEmailCache} - this
 * does all the work of talking to the atlassian-connect app to get the emails
 * It supports a call for a single email as well as a single call for the
 * entire user base
 *
 */
public class AtlassianCloudEmailFetcher {

    private static final Logger LOG = Logger.getLogger(AtlassianCloudEmailFetcher.class.getName());

    /**
     * Filled only by fetchAll and emptied by clearStored or by a fetchAll that parsed every user;
     * read by getStoredEmailForAccountId.
     */
    private final Map<String,String> accountIdToEmail;
    private final CloseableHttpClient httpClient;
    
    /**
     * Sent as "bu" in every request and also given as the key to both SharedSecretEncryptor and
     * BinaryArrayEncryptor, so replies are decrypted with the same value the request named.
     */
    private final String baseUrl;
    private final String pwd;
    /**
     * Where the app answers: a Forge app's own URL, else the Connect app's (setting CONNECT_APP_URL).
     */
    private final String appUrl;
    /**
     * Set by the POST helpers on any failure and never reset on success, so it shows the most
     * recent failure until test() clears it.
     */
    private String lastError = "";
    
    public AtlassianCloudEmailFetcher(ConnectAppConfiguration config)
    {
        accountIdToEmail = new HashMap<>();
        // A host of "h" gives "h/wiki".
        baseUrl = config.getHost() + "/wiki";
        pwd = config.getPwd();
        appUrl = config.getForgeUrl().isEmpty() ? SettingsFile.getInstance().getConnectAppUrl() : config.getForgeUrl();
        // Connections come from the manager returned by ConnectionManagers.getConnectAppManager
        // rather than one created here; cookies are parsed with the relaxed spec.
        httpClient = HttpClients.custom()
            .setConnectionManager(ConnectionManagers.getConnectAppManager())
            .setDefaultRequestConfig(RequestConfig.custom()
                .setCookieSpec(StandardCookieSpec.RELAXED)
                .build())
            .build();        
    }
    /**
     * Hands out the live map, not a copy, so a caller sees later refreshes and can change stored
     * entries.
     */
    Map<String, String> getAccountIdToEmailMapForTest() {return accountIdToEmail;}

    /**
     * Reads only what fetchAll stored; an unknown id gives an empty result without contacting the
     * app.
     */
    public Optional<String> getStoredEmailForAccountId(String accountId)
    {
        if(accountIdToEmail.containsKey(accountId))return Optional.of(accountIdToEmail.get(accountId));
        return Optional.empty();
    }
    
    /**
     * Posts to "/sync" and ignores the reply body; a lost connection is only logged here, but
     * executePostString has already put its message in lastError, which is how test() notices the
     * failure.
     */
    public void sync() {
        try {

            String url = appUrl + "/sync";

            List <NameValuePair> params = new ArrayList <>(2);

            SharedSecretEncryptor encryptor = new SharedSecretEncryptor(baseUrl);
            String secret = encryptor.enc(pwd);

            params.add(new BasicNameValuePair("ss", secret));
            params.add(new BasicNameValuePair("bu", baseUrl));

            executePostString(url, params);
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
    }
    
    public void clearStored() {
        accountIdToEmail.clear();
    }

    /**
     * Only a reply of "true" in any letter case counts as dirty; an empty body from a failed
     * request, any other text, or a lost connection all give false.
     */
    public boolean remoteIsDirty() {
        try {

            String url = appUrl + "/isdirty";

            List <NameValuePair> params = new ArrayList <>(2);

            SharedSecretEncryptor encryptor = new SharedSecretEncryptor(baseUrl);
            String secret = encryptor.enc(pwd);

            params.add(new BasicNameValuePair("ss", secret));
            params.add(new BasicNameValuePair("bu", baseUrl));

            String ret = executePostString(url, params);
            if(ret.isEmpty())return false;
            return Boolean.parseBoolean(ret);
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return false;
    }

    
    /**
     * Connectivity check that runs sync first and stops with an empty list if that set lastError,
     * then fetches all users and returns up to five of their emails as a sample, leaving the
     * stored map untouched. Unlike the other public methods it lets NoAtlassianConnectionException
     * and decoding IOExceptions reach the caller.
     */
    public List<String> test()  throws NoAtlassianConnectionException, IOException {
        List<String> ret = new ArrayList<>();
        
        lastError = "";
        sync();
        if(!lastError.isEmpty())return ret;
        String url = appUrl + "/fetchall";

        SharedSecretEncryptor encryptor = new SharedSecretEncryptor(baseUrl);
        String secret = encryptor.enc(pwd);

        List <NameValuePair> params = new ArrayList <>(2);
        params.add(new BasicNameValuePair("ss", secret));
        params.add(new BasicNameValuePair("bu", baseUrl));

        // An empty array means a non-200 status, no content stream, or an IO failure that was not
        // a lost connection; the method then returns the empty list.
        byte[] arr = executePostBinary(url, params);
        if (arr.length > 0) {
            BinaryArrayEncryptor enc = new BinaryArrayEncryptor(baseUrl);
            byte[] decrypt = enc.dec(arr);
            String dec = ZipUtil.decompress(decrypt);
            JSONObject obj = new JSONObject(dec);
            JSONArray users = obj.optJSONArray("users");
            int size = 0;
            if (users != null) {
                size = users.length();

                // With 12 users min is 5, so only the first five are looked at; those without an
                // email are skipped, so the sample can hold fewer than five.
                int min = Integer.min(users.length(),5);
                for (int i = 0; i < min; i++) {
                    JSONObject user = users.getJSONObject(i);
                    // a user without an email (an app or bot account) is left out of the sample
                    String email = user.optString("email");
                    if (!email.isEmpty()) {
                        ret.add(email);
                    }
                }
            }
            // size counts every user in the reply, not only the sampled ones.
            LOG.log(Level.INFO,"Fetched {0} emails from atlassian cloud",size);
        }
        return ret;
    }
    
    /**
     * Returns true once a non-empty reply has been decoded, even if it had no "users" array, in
     * which case the stored map is kept; false on an empty reply or on any connection, IO or JSON
     * failure.
     */
    public boolean fetchAll() {
        try {

            String url = appUrl + "/fetchall";

            SharedSecretEncryptor encryptor = new SharedSecretEncryptor(baseUrl);
            String secret = encryptor.enc(pwd);

            List <NameValuePair> params = new ArrayList <>(2);
            params.add(new BasicNameValuePair("ss", secret));
            params.add(new BasicNameValuePair("bu", baseUrl));

            byte[] arr = executePostBinary(url, params);
            if (arr.length > 0) {
                BinaryArrayEncryptor enc = new BinaryArrayEncryptor(baseUrl);
                byte[] decrypt = enc.dec(arr);
                String dec = ZipUtil.decompress(decrypt);
                JSONObject obj = new JSONObject(dec);
                JSONArray users = obj.optJSONArray("users");
                if (users != null) {
                    // Users are collected into a new map first so that the stored map is replaced
                    // only after all of them parsed.
                    Map<String,String> fetched = new HashMap<>();

                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        // getString throws if a user lacks accountId or email; the refresh is then
                        // abandoned and the stored map is left as it was.
                        String accountId = user.getString("accountId");
                        String email = user.getString("email");
                        fetched.put(accountId, email);
                    }
                    // Clearing before putAll drops ids that are no longer in the reply instead of
                    // keeping stale emails.
                    accountIdToEmail.clear();
                    accountIdToEmail.putAll(fetched);
                }
                LOG.log(Level.INFO,"Fetched {0} emails from atlassian cloud",accountIdToEmail.size());
                return true;
            }
            return false;
        } catch (NoAtlassianConnectionException | IOException | JSONException ex) {
            LOG.log(Level.WARNING,ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the decompressed reply as the email text; "" on an empty reply or failure. The
     * result is not added to accountIdToEmail, so getStoredEmailForAccountId still won't find it.
     */
    public String fetchEmailForAccountId(String accountId)
    {
        try {

            String url = appUrl + "/fetchindividual";

            SharedSecretEncryptor encryptor = new SharedSecretEncryptor(baseUrl);
            String secret = encryptor.enc(pwd);

            List <NameValuePair> params = new ArrayList <>(3);
            params.add(new BasicNameValuePair("ss", secret));
            params.add(new BasicNameValuePair("bu", baseUrl));
            params.add(new BasicNameValuePair("aid", accountId));

            byte[] arr = executePostBinary(url, params);
            if (arr.length > 0) {
                BinaryArrayEncryptor enc = new BinaryArrayEncryptor(baseUrl);
                byte[] decrypt = enc.dec(arr);
                String dec = ZipUtil.decompress(decrypt);
                LOG.info("Fetched email address via connect app");
                return dec;
            }
            return "";
        } catch (NoAtlassianConnectionException | IOException ex) {
            LOG.log(Level.WARNING,ex.getMessage());
            return "";
        }
    }
    
    /**
     * A non-200 reply has its cause recorded by setLastErrorFromResponse and gives an empty array,
     * as does a missing content stream. Only NoHttpResponseException and ConnectTimeoutException
     * become NoAtlassianConnectionException; other IOExceptions are logged, kept in lastError and
     * also give an empty array.
     */
    private byte[] executePostBinary(String url, List<NameValuePair> params) throws NoAtlassianConnectionException{

        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        try {
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                if (response.getCode() != 200) {
                    LOG.log(Level.WARNING, "Post Error at: {0} - {1}", new Object[]{post.getPath(), response.getReasonPhrase()});
                    setLastErrorFromResponse(response);
                    return new byte[0];
                }
                HttpEntity entity = response.getEntity();
                
                try (InputStream instr = entity.getContent()) {
                    if(instr != null){
                        return ByteStreams.toByteArray(instr);
                    }
                } 
            }
        } catch (IOException ex) {
            lastError = ex.getMessage();
                    if(ex instanceof NoHttpResponseException || ex instanceof ConnectTimeoutException)
                    {
                            throw new NoAtlassianConnectionException(ex.getMessage());
                    }
            LOG.log(Level.WARNING,ex.getMessage());
        } 
        return new byte[0];
    }
    
    /**
     * Same status and error handling as executePostBinary, but the body is read as text, so a
     * ParseException while decoding it is also caught, stored in lastError and turned into "".
     */
    private String executePostString(String url, List<NameValuePair> params) throws NoAtlassianConnectionException{

        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        try {
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                if (response.getCode() != 200) {
                    LOG.log(Level.WARNING, "Post Error at: {0} - {1}", new Object[]{post.getPath(), response.getReasonPhrase()});
                    setLastErrorFromResponse(response);
                    return "";
                }
                return EntityUtils.toString(response.getEntity());
            }
        } catch (IOException ex) {
            lastError = ex.getMessage();
                    if(ex instanceof NoHttpResponseException || ex instanceof ConnectTimeoutException)
                    {
                            throw new NoAtlassianConnectionException(ex.getMessage());
                    }
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        } catch (ParseException ex) {
            lastError = ex.getMessage();
            LOG.log(Level.SEVERE, ex.getMessage());
        }
        return "";
    }
   
    public String getLastError() {
        return lastError;
    }

    /**
     * Turns the body of a rejected request into lastError. A one-character body such as "2"
     * selects a readable message through the switch and returns; any other body, a value of 4 or
     * more, or a failure reading or parsing it falls through to the HTTP reason phrase.
     */
    private void setLastErrorFromResponse(CloseableHttpResponse response) {
        try {
            String body = EntityUtils.toString(response.getEntity());
            if (body != null && body.length() == 1) {
                // a single digit body is the ordinal of the RejectReason
                int i = Integer.parseInt(body);
                // Limits the index to the first four ordinals, which are the ones the switch
                // handles; higher digits use the reason phrase instead.
                if (i < 4) {
                    RejectReason reason = RejectReason.values()[i];
                    switch (reason) {
                        case BAD_ARGS:
                            lastError = "Bad Arguments ( internal error )";
                            break;
                        case NO_SECRET:
                            lastError = "No shared secret set for host - has the connect app been configured?";
                            break;
                        case WRONG_SECRET:
                            lastError = "Shared Secret is wrong";
                            break;
                        case REPLAY:
                            lastError = "clocks are wrong? Please try again";
                            break;
                    }
                    return;
                }
            }
        } catch (IOException | ParseException | NumberFormatException ex) {
            LOG.warning(ex.getMessage());
        }
        lastError = response.getReasonPhrase();
    }
      
 
}
