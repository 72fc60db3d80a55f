package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * The HTTP side shared by the Atlassian REST clients: one client per connection, requests sent
 * with the connection's authorization, and the answer's status turned into the exceptions the
 * callers handle: 404 {@link NotFoundException}, 5xx {@link FiveHundredException}, no answer at
 * all {@link NoAtlassianConnectionException}. Any other status that is not 2xx gives an empty
 * body, which callers read as nothing found.
 */
public class RestBase implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(RestBase.class.getName());

    /**
     * The server's url, without a trailing slash, e.g. "https://example.atlassian.net".
     */
    protected final String baseUrl;
    protected final IAtlassianAuthToken authToken;
    private final CloseableHttpClient httpClient;

    public RestBase(String host, IAtlassianAuthToken token) {
        this.baseUrl = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        this.authToken = token;
        // Each instance owns its own pool from getLoginManager, five connections per host,
        // released in close(). The relaxed cookie policy accepts cookies that stricter policies
        // would reject.
        this.httpClient = HttpClients.custom()
                .setConnectionManager(ConnectionManagers.getLoginManager())
                .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec("relaxed").build())
                .build();
    }

    public String getHost() {
        return baseUrl;
    }

    /**
     * Adds the authorization and asks for JSON.
     */
    protected void addRequestHeaders(HttpUriRequestBase request) {
        // The header value is taken from the token on every request, not cached here.
        request.addHeader("Authorization", authToken.getAuthorizationHeader());
        request.addHeader("Accept", "application/json");
    }

    /**
     * The body of a GET of the url, as text.
     */
    protected String executeGet(String url)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        byte[] body = execute(url);
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body of a GET of the url as bytes, e.g. an attachment's content, sent with the same
     * authorization as every other request.
     */
    protected byte[] executeStreamGetWithBasicAuth(String url)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The same request as executeGet, but the bytes are returned undecoded.
        return execute(url);
    }

    /**
     * The body of a POST of the JSON to the url, as text.
     */
    protected String executePost(String url, String json)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        return executeWithBody(new HttpPost(url), json);
    }

    /**
     * The body of a PUT of the JSON to the url, as text (often empty: Jira answers 204).
     */
    protected String executePut(String url, String json)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        return executeWithBody(new HttpPut(url), json);
    }

    /**
     * The body of a DELETE of the url, as text.
     */
    protected String executeDelete(String url)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(execute(new HttpDelete(url)), StandardCharsets.UTF_8);
    }

    private String executeWithBody(HttpUriRequestBase request, String json)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The JSON goes out with an application/json content type, as UTF-8.
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return new String(execute(request), StandardCharsets.UTF_8);
    }

    /**
     * Whether the url answers 200 to a GET with the connection's authorization: "" when it does,
     * else why not (a denied login, a wrong url, the host out of reach), for the callers' login.
     */
    protected String checkLogin(String url) {
        HttpGet get = new HttpGet(url);
        addRequestHeaders(get);
        try {
            return httpClient.execute(get, response -> {
                // The body is consumed first so the connection can go back to the pool; only
                // headers and status decide the answer.
                EntityUtils.consume(response.getEntity());
                // A denied login can answer 200 with this header
                Header reason = response.getFirstHeader("X-Seraph-LoginReason");
                // The header is checked before the status, so a 200 carrying a denied reason is
                // still a failure; any other reason value falls through to the status check.
                if (reason != null && reason.getValue().equals("AUTHENTICATION_DENIED")) {
                    return "API asked for CAPTCHA, you need to log in via a browser";
                } else if (reason != null && reason.getValue().equals("AUTHENTICATED_FAILED")) {
                    return "Authentication Failed";
                }
                if (response.getCode() == 200) {
                    return "";
                } else if (response.getCode() == 404) {
                    return "Failed to login, bad url? " + response.getCode() + " " + response.getReasonPhrase();
                }
                // Every status other than 200 and 404, other 2xx and 3xx included, is reported as
                // bad credentials.
                return "Failed to login, bad username or password? " + response.getCode() + " " + response.getReasonPhrase();
            });
        } catch (java.net.UnknownHostException ex) {
            // This catch must stay before the IOException one, since UnknownHostException is a
            // subclass of it.
            return "Unknown Host " + ex.getMessage();
        } catch (IOException ex) {
            return "Unknown error " + ex.getMessage();
        }
    }

    private byte[] execute(String url)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        return execute(new HttpGet(url));
    }

    private byte[] execute(HttpUriRequestBase request)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The text of the request is captured before headers are added and used in every message
        // below.
        String url = request.toString();
        addRequestHeaders(request);
        try {
            return httpClient.execute(request, response -> {
                int code = response.getCode();
                HttpEntity entity = response.getEntity();
                // The body is read before the status checks, so the entity is consumed even when
                // an error is thrown.
                byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
                if (code == 404) {
                    throw new NotFoundWrapper(url + " not found");
                }
                // Any code from 500 up counts as a server error.
                if (code >= 500) {
                    throw new FiveHundredWrapper(url + " " + code + " " + response.getReasonPhrase());
                }
                // 1xx, 3xx and 4xx other than 404 are logged and give an empty body instead of an
                // exception.
                if (code < 200 || code >= 300) {
                    LOG.log(Level.WARNING, "{0} answered {1} {2}", new Object[]{url, code, response.getReasonPhrase()});
                    return new byte[0];
                }
                return body;
            });
        } catch (NotFoundWrapper ex) {
            // The wrapper catches must stay before the IOException catch, or a 404 or 5xx would
            // surface as a lost connection.
            throw new NotFoundException(ex.getMessage());
        } catch (FiveHundredWrapper ex) {
            throw new FiveHundredException(ex.getMessage());
        } catch (IOException ex) {
            // Any other IOException, including a timeout or an unknown host, means no connection.
            throw new NoAtlassianConnectionException(url + " " + ex.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            // Closing the client also closes its connection manager; a failure here is only logged
            // at FINE.
            httpClient.close();
        } catch (IOException ex) {
            LOG.log(Level.FINE, ex.getMessage());
        }
    }

    /**
     * Carry a status out of the response handler, which may only throw IOException.
     */
    private static class NotFoundWrapper extends IOException {
        private static final long serialVersionUID = 42L;

        NotFoundWrapper(String message) {
            super(message);
        }
    }

    /**
     * Carries a 5xx status out of the handler, as NotFoundWrapper does for 404.
     */
    private static class FiveHundredWrapper extends IOException {
        private static final long serialVersionUID = 42L;

        FiveHundredWrapper(String message) {
            super(message);
        }
    }
}
