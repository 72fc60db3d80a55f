/*
 * Fetches a map of secrets from a secret store that accepts an AWS IAM login. parseFromProperties
 * builds the settings, and the constructor fixes the region and STS endpoint. retrieveSecrets then
 * runs the chain: createIamRequestHeaders and getSignedHeaders build a SigV4-signed STS
 * GetCallerIdentity request that is never sent to STS, createRequestBody packs its parts into a
 * JSON login body, and authenticateToCSM posts that body for a client token. The token then
 * authorizes a GET to the secret URL. Every HTTP call goes through sendRequest with a fresh
 * client, optionally via a proxy.
 */
package com.zenrelix.ascema.managercore.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.signer.Aws4Signer;
import software.amazon.awssdk.auth.signer.params.Aws4SignerParams;
import software.amazon.awssdk.http.SdkHttpFullRequest;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.regions.Region;

public class CSMSecretsService {
    
    private static final Logger LOG = Logger.getLogger(CSMSecretsService.class.getName());
    /**
     * Either the configured region or, when that is empty, the instance's region from EC2
     * metadata; it names the default STS host and is also the signing region.
     */
    private final String awsRegion;
    /**
     * The address the signed request claims to target; it is signed and shipped inside the login
     * body rather than called.
     */
    private String awsStsEndpoint;
    private final CSMSettings settings;
    /**
     * Form body of the STS GetCallerIdentity call; the same bytes are signed and Base64-copied
     * into the login body, so the two always match.
     */
    private static final String REQUEST_BODY =  "Action=GetCallerIdentity&Version=2011-06-15";

    /**
     * Every string defaults to empty, so allGood and the constructor can test isEmpty without null
     * checks, and parseFromProperties overwrites only the keys that are present.
     */
    public static class CSMSettings {
        public static final String CSM_AUTH_ENDPOINT="CSM_AUTH_ENDPOINT";
        public static final String CSM_ROLE_NAME="CSM_ROLE_NAME";
        public static final String CSM_SECRET_URL = "CSM_SECRET_URL";
        public static final String CSM_ENVIRONMENT = "CSM_ENVIRONMENT";
        public static final String AWS_STS_ENDPOINT = "AWS_STS_ENDPOINT";
        public static final String REGION = "REGION";
        public static final String ASSUME_ROLE_TIMEOUT_SECONDS = "ASSUME_ROLE_TIMEOUT";
        public static final String HTTP_PROXY = "HTTP_PROXY";
        
        private String csmAuthEndpoint = "";
        private String csmRoleName = "";
        private String csmSecretUrl = "";
        private String awsStsEndpoint = "";
        /**
         * Sent as the X-Vault-AWS-IAM-Server-ID header, so the signature covers it.
         */
        private String csmEnvironmemt = "";
        private String region = "";
        private int assumeRoleTimeout = 1000;
        private String httpProxy = "";
    
     /**
      * Copies each recognised key into a new settings object. Absent keys keep their empty
      * defaults, with an info log for the four that allGood needs and for region, and no log for
      * the STS endpoint or the proxy. A key present with an empty value is stored as empty.
      */
     public static CSMSettings parseFromProperties(Properties props) {
         CSMSettings awsSecrets = new CSMSettings();
         String p;
         
         p = props.getProperty(CSMSettings.CSM_AUTH_ENDPOINT);
         if (p != null) {
             awsSecrets.setCsmAuthEndpoint(p);
         }
         else {
             CSMSecretsService.LOG.info("no cms auth endpoint");
         }
         
         
         
          p = props.getProperty(CSMSettings.CSM_ENVIRONMENT);
          if (p != null) {
              awsSecrets.setCsmEnvironmemt(p);
          }
          else {
             CSMSecretsService.LOG.info("no cms environment");    
          }
        
          p = props.getProperty(CSMSettings.CSM_ROLE_NAME);
          if (p != null) {
              awsSecrets.setCsmRoleName(p);
          }
          else {
             CSMSecretsService.LOG.info("no cms role name");    
          }             
        
         p = props.getProperty(CSMSettings.CSM_SECRET_URL);
         if (p != null) {
             awsSecrets.setCsmSecretUrl(p);
         }    
         else {
             CSMSecretsService.LOG.info("no cms secrets url");
         }
         
         p = props.getProperty(CSMSettings.AWS_STS_ENDPOINT);
         if (p != null) {
             awsSecrets.setAwsStsEndpoint(p);
         }      
         
         p = props.getProperty(CSMSettings.REGION);
         if (p != null) {
             awsSecrets.setRegion(p);
         }    
         else {
             CSMSecretsService.LOG.info("csm region not specified");
         }
         
         p = props.getProperty(CSMSettings.HTTP_PROXY);
         if (p != null) {
             awsSecrets.setHttpProxy(p);
         }  
         
         p = props.getProperty(CSMSettings.ASSUME_ROLE_TIMEOUT_SECONDS);
         if (p != null) {
             // A non-numeric value such as "30s" is logged as a warning and leaves the 1000
             // default in place; there is no range check, so 0 or negative values are accepted.
             try {
                 int secs = Integer.parseInt(p);
                 awsSecrets.setAssumeRoleTimeout(secs);
             }
             catch (NumberFormatException e) {
                 CSMSecretsService.LOG.log(Level.WARNING, "unable to parse ASSUME_ROLE_TIMEOUT {0}", e.getMessage());
             }
         }
         
         return awsSecrets;                 
        }

        public void setCsmAuthEndpoint(String csmAuthEndpoint) {
            this.csmAuthEndpoint = csmAuthEndpoint;
        }

        public void setCsmRoleName(String csmRoleName) {
            this.csmRoleName = csmRoleName;
        }

        public void setCsmSecretUrl(String csmSecretUrl) {
            this.csmSecretUrl = csmSecretUrl;
        }

        public void setCsmEnvironmemt(String csmEnvironmemt) {
            this.csmEnvironmemt = csmEnvironmemt;
        }

        public void setAwsStsEndpoint(String awsStsEndpoint) {
            this.awsStsEndpoint = awsStsEndpoint;
        }
          
        /**
         * True only when the four values needed to log in and fetch are non-empty; region, STS
         * endpoint and proxy have fallbacks, so they are not checked. Nothing in this class calls
         * it.
         */
        public boolean allGood() {
            return !csmAuthEndpoint.isEmpty() &&
                        !csmRoleName.isEmpty() && 
                        !csmSecretUrl.isEmpty() &&
                        !csmEnvironmemt.isEmpty();
                          
        }
        
        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public int getAssumeRoleTimeout() {
            return assumeRoleTimeout;
        }

        public void setAssumeRoleTimeout(int assumeRoleTimeout) {
            this.assumeRoleTimeout = assumeRoleTimeout;
        }
        
        public String getHttpProxy() {
            return httpProxy;
        }
        
        public void setHttpProxy(String httpProxy) {
            this.httpProxy = httpProxy;
        }
    }
    
    /**
     * Used to parse the login reply and to write the login body and signed headers as JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public CSMSecretsService(CSMSettings settings) {
        this.settings = settings;
        // An empty region falls back to the region reported by EC2 instance metadata.
        if (!settings.getRegion().isEmpty()) {
            this.awsRegion = settings.getRegion();
        }
        else {
            this.awsRegion = software.amazon.awssdk.regions.internal.util.EC2MetadataUtils.getEC2InstanceRegion();
        }
        LOG.log(Level.INFO, "Using aws region {0}", awsRegion);
        // With region eu-west-1 this gives the host sts.eu-west-1.amazonaws.com. A non-empty
        // AWS_STS_ENDPOINT replaces it outright, and that replacement is what gets signed.
        awsStsEndpoint = "https://sts." + awsRegion + ".amazonaws.com";
        if (!settings.awsStsEndpoint.isEmpty()) {
            awsStsEndpoint = settings.awsStsEndpoint;
        }
    }
    
    
    /**
     * Logs in on every call, so each fetch uses a fresh token. The reply must be JSON with the
     * secrets under data.data: {"data":{"data":{"dbpass":"x"}}} returns a one-entry map. A missing
     * level throws NullPointerException, and a non-map value throws ClassCastException.
     */
    public Map<String, Object> retrieveSecrets() throws URISyntaxException, IOException  {
        String clientAuthToken = authenticateToCSM();          
          HttpGet call = new HttpGet(new URI(settings.csmSecretUrl));
          call.addHeader("X-Vault-Token", clientAuthToken);
          LOG.info("fetch using token");
          String resp = sendRequest(call);
          ObjectMapper mapper = new ObjectMapper();
          Map<String,Object> map = mapper.readValue(resp, HashMap.class);
          Map<String,Object> secrets = (Map)((Map)map.get("data")).get("data");
          LOG.log(Level.INFO, "Found {0} secrets", secrets.size()); 
          return secrets;
    }

    /**
     * Posts the login body and reads auth.client_token from the reply; a reply without "auth"
     * throws NullPointerException. The token is returned even when null or empty, and only the log
     * line depends on it.
     */
    private String authenticateToCSM() throws IOException, URISyntaxException {       
        LOG.info("start Authenticate to CSM");
        String authRequestPayload = createRequestBody();
        HttpPost post = new HttpPost(new URI(settings.csmAuthEndpoint));
        post.setEntity(new StringEntity(authRequestPayload));
        String authTokenResp = sendRequest(post);      
        Map<String,Object> map = objectMapper.readValue(authTokenResp, HashMap.class);
        String tok = (String)((Map)map.get("auth")).get("client_token");
        if (tok != null && !tok.isEmpty()) {
            LOG.info("Got token!");  
        }
        return tok;
    }

    /**
     * Puts the role name next to the STS request's method, URL, body and signed headers, the last
     * three Base64-encoded. A JSON failure is logged and yields an empty string, which
     * authenticateToCSM still posts.
     */
    private String createRequestBody() {
        try {
            LOG.info("Creating sts signed request");
            Map<String, Object> payload = new HashMap<>();
            payload.put("role", settings.csmRoleName);
            payload.put("iam_http_request_method", "POST");
            payload.put("iam_request_url", Base64.getEncoder().encodeToString(awsStsEndpoint.getBytes()));
            payload.put("iam_request_body", Base64.getEncoder().encodeToString(REQUEST_BODY.getBytes()));
            String signedHeaders = getSignedHeaders();
            payload.put("iam_request_headers", Base64.getEncoder().encodeToString(signedHeaders.getBytes()));
            LOG.fine("Finished sts signed request process");
            LOG.info("got csm auth payload");
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(CSMSecretsService.class.getName()).log(Level.SEVERE, "createRequestBody", ex);
            return "";
        }
    }

    /**
     * Resolves credentials through the SDK's default provider chain and signs a POST of
     * REQUEST_BODY to the STS endpoint for service "sts" in awsRegion. It returns every header of
     * the signed request as a JSON object mapping each name to a list of values. The signer adds
     * its own headers, such as Authorization and X-Amz-Date, to the three given, so the logged
     * count is above three.
     */
    private String getSignedHeaders() {
        try {
            LOG.info("GetSignedHeaders");
            Map<String, List<String>> headers = createIamRequestHeaders();           
            
            
            AwsCredentials credentials = DefaultCredentialsProvider.create().resolveCredentials();
            // Create an unsigned request
            SdkHttpFullRequest unsignedReq1 = SdkHttpFullRequest
                .builder()
                .uri(URI.create(awsStsEndpoint))
                .method(SdkHttpMethod.POST)
                .headers(headers)
                .contentStreamProvider(() -> new ByteArrayInputStream(REQUEST_BODY.getBytes(StandardCharsets.UTF_8)))
                .build();

            // Sign the request
            final SdkHttpFullRequest signedFullReq1 = Aws4Signer.create()
            .sign(unsignedReq1, Aws4SignerParams.builder()
                    .signingName("sts") // AWS service is STS
                    .signingRegion(Region.of(awsRegion))
                    .awsCredentials(credentials)
                    .build());
            
            LOG.log(Level.INFO, "got {0} signed headers", signedFullReq1.headers().size());
            return objectMapper.writeValueAsString(signedFullReq1.headers());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize headers to JSON", e);
        
        }
    }

  
  private Map<String, List<String>> createIamRequestHeaders() {
    Map<String, List<String>> headers = new HashMap<>();
    // REQUEST_BODY is plain ASCII, so its character count equals its byte count: the header value
    // is "43".
    headers.put("Content-Length", Collections.singletonList("" + REQUEST_BODY.length()));
    headers.put("Content-Type", Collections.singletonList("application/x-www-form-urlencoded; charset=utf-8"));
    // Putting the environment value in a header that is then signed binds the signature to it.
    headers.put("X-Vault-AWS-IAM-Server-ID", Collections.singletonList(settings.csmEnvironmemt));
    return headers;
  }
  
  private String sendRequest(HttpUriRequest call) throws IOException {
      LOG.info("send request");
      try (CloseableHttpClient client = settings.getHttpProxy().isEmpty() ? HttpClients.createDefault()
              : HttpClients.custom().setProxy(HttpHost.create(settings.getHttpProxy())).build();
           CloseableHttpResponse resp = client.execute(call)) {
          return EntityUtils.toString(resp.getEntity());
      }
  }

    
}
