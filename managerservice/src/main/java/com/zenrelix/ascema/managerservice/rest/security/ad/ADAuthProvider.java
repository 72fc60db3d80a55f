package com.zenrelix.ascema.managerservice.rest.security.ad;

import com.zenrelix.ascema.managerservice.rest.security.UserStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Logs a user in against one Active Directory server with the JDK's LDAP client (JNDI).
 * <br><br>
 * The user's own name and password are used for a simple bind as {@code user@domain}; a bind
 * that succeeds proves the password. The user's entry is then found under the domain's root with
 * the configured search filter and the values of the configured group attribute (memberOf by
 * default) decide the roles: a member of an admin group is an admin, of an audit group an
 * auditor, of a basic group a basic user. The first login of such a user adds them to the
 * {@link UserStore} as a remote user. A user in none of the groups is refused, unless LDAP is
 * enabled for individual reports, in which case they get only the individual reports role.
 * <br><br>
 * An empty password is always refused, because a directory answers a bind with a name and no
 * password as an anonymous bind, which would otherwise pass.
 */
public class ADAuthProvider implements AuthenticationProvider {

    private static final Logger LOG = Logger.getLogger(ADAuthProvider.class.getName());

    /**
     * Without these limits a server that does not answer would hold the login thread. Connect
     * waits 10 s and read waits 15 s.
     */
    private static final String CONNECT_TIMEOUT_MILLIS = "10000";
    private static final String READ_TIMEOUT_MILLIS = "15000";

    /**
     * AD puts a sub-error code in the message of a failed bind, as in "... data 52e, v2580".
     */
    private static final Pattern SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*", Pattern.DOTALL);
    /**
     * The captured code is read as hex, so "data 775" gives 0x775, ACCOUNT_LOCKED. DOTALL lets the
     * message span lines.
     */
    private static final int USERNAME_NOT_FOUND = 0x525;
    private static final int INVALID_PASSWORD = 0x52e;
    private static final int NOT_PERMITTED = 0x530;
    private static final int INVALID_WORKSTATION = 0x531;
    private static final int PASSWORD_EXPIRED = 0x532;
    private static final int ACCOUNT_DISABLED = 0x533;
    private static final int ACCOUNT_EXPIRED = 0x701;
    private static final int PASSWORD_NEEDS_RESET = 0x773;
    private static final int ACCOUNT_LOCKED = 0x775;

    private final UserStore userStore;
    private final UrlAndDomain urlAndDomain;
    private final LDAPConfig config;

    private boolean convertSubErrorCodesToExceptions = false;
    private boolean useAuthenticationRequestCredentials = true;

    public ADAuthProvider(UserStore userStore, UrlAndDomain urlAndDomain, LDAPConfig config) {
        this.userStore = userStore;
        this.urlAndDomain = urlAndDomain;
        this.config = config;
    }

    /**
     * When true, a failed bind whose AD sub-error code says the password expired, the account is
     * disabled, expired or locked, is reported as that (so the login page can say so) instead of
     * as bad credentials.
     */
    public void setConvertSubErrorCodesToExceptions(boolean convertSubErrorCodesToExceptions) {
        this.convertSubErrorCodesToExceptions = convertSubErrorCodesToExceptions;
    }

    /**
     * When true the returned authentication carries the password given at login as its
     * credentials; when false it carries none.
     */
    public void setUseAuthenticationRequestCredentials(boolean useAuthenticationRequestCredentials) {
        this.useAuthenticationRequestCredentials = useAuthenticationRequestCredentials;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // A null name or password becomes empty and is refused below, before any connection is
        // made.
        String username = authentication.getName() == null ? "" : authentication.getName().trim();
        Object credentials = authentication.getCredentials();
        String password = credentials == null ? "" : credentials.toString();

        if (username.isEmpty() || password.isEmpty()) {
            throw new BadCredentialsException("Empty user name or password");
        }

        // Locale.ROOT keeps the suffix test and the built name independent of the server's locale.
        // In a Turkish locale "I" would not lower to "i".
        String domain = urlAndDomain.getDomain().toLowerCase(Locale.ROOT);
        String bindPrincipal = bindPrincipal(username, domain);

        // The same lock-out as local logins, keyed on the caller's address and the name.
        if (userStore.getLockedSeconds(username.toLowerCase()) > 0) {
            throw new LockedException("User is locked out");
        }

        List<String> groups;
        // bind either returns a context or throws, so ctx is never null here and the finally
        // always has one to close.
        LdapContext ctx = bind(bindPrincipal, password);
        try {
            groups = findGroups(ctx, username, bindPrincipal, domain);
        } catch (NamingException ex) {
            LOG.log(Level.WARNING, "LDAP search failed on {0}: {1}", new Object[]{urlAndDomain.getUrl(), ex.getMessage()});
            // A search error is a service fault, not bad credentials. The password was already
            // proven by the bind.
            throw new AuthenticationServiceException("LDAP search failed", ex);
        } finally {
            close(ctx);
        }

        boolean admin = isMemberOfAny(groups, config.getAdminGroups());
        boolean auditor = isMemberOfAny(groups, config.getAuditGroups());
        boolean basic = isMemberOfAny(groups, config.getBasicGroups());

        Collection<? extends GrantedAuthority> authorities;
        if (admin || auditor || basic) {
            // Called on every successful login with the flags as they are now. basic only decides
            // entry; the roles come from admin and auditor.
            userStore.addRemoteUser(username, admin, auditor);
            authorities = UserStore.getGrantedAuths(admin, auditor);
        } else if (config.isLdapEnabledForIndividualReports()) {
            authorities = UserStore.getGrantedAuthsForIndividualReportsUser();
        } else {
            LOG.log(Level.INFO, "LDAP user {0} is in no configured group", username);
            throw new BadCredentialsException("User is not in a configured group");
        }

        LOG.log(Level.INFO, "LDAP login {0} on {1}", new Object[]{username, urlAndDomain.getUrl()});
        // User rejects a null password, so an empty one is given. The real password stays in the
        // directory.
        User principal = new User(username, "", authorities);
        return UsernamePasswordAuthenticationToken.authenticated(principal,
                useAuthenticationRequestCredentials ? password : null, authorities);
    }

    /**
     * "bob" becomes "bob@example.com"; "bob@example.com" stays as it is. A name in another
     * domain is not this server's to check.
     */
    private static String bindPrincipal(String username, String domain) {
        String lc = username.toLowerCase(Locale.ROOT);
        if (lc.endsWith("@" + domain)) {
            return username;
        }
        if (username.contains("@")) {
            throw new BadCredentialsException("User is not in domain " + domain);
        }
        return username + "@" + domain;
    }

    private LdapContext bind(String bindPrincipal, String password) {
        Hashtable<String, Object> env = new Hashtable<>();
        String url = urlAndDomain.getUrl();
        if (!url.contains("://")) {
            url = "ldap://" + url;
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, bindPrincipal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // Referrals are not followed, so only this server is asked. AD then ends a search from the
        // root with PartialResultException, which findGroups handles.
        env.put(Context.REFERRAL, "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT_MILLIS);
        env.put("com.sun.jndi.ldap.read.timeout", READ_TIMEOUT_MILLIS);
        // Only an ldaps URL uses TLS, so a plain ldap URL never gets this factory.
        if (config.isAllowSelfSignedldaps() && url.toLowerCase(Locale.ROOT).startsWith("ldaps:")) {
            env.put("java.naming.ldap.factory.socket", SelfSignedSocketFactory.class.getName());
        }

        try {
            // The bind happens here. With simple authentication, creating the context fails when
            // the password is wrong.
            return new InitialLdapContext(env, null);
        } catch (javax.naming.AuthenticationException ex) {
            LOG.log(Level.INFO, "LDAP bind refused for {0}: {1}", new Object[]{bindPrincipal, ex.getMessage()});
            throw bindFailure(ex);
        } catch (NamingException ex) {
            LOG.log(Level.WARNING, "LDAP server {0} not usable: {1}", new Object[]{url, ex.getMessage()});
            // Not bad credentials, so LoginAttemptListener does not count it as a failed password.
            // The provider manager still tries the next server.
            throw new AuthenticationServiceException("LDAP server not usable", ex);
        }
    }

    /**
     * Maps the AD sub-error code of a refused bind to the matching account state when
     * {@link #setConvertSubErrorCodesToExceptions} is on; anything else is bad credentials.
     */
    private AuthenticationException bindFailure(javax.naming.AuthenticationException ex) {
        if (convertSubErrorCodesToExceptions && ex.getMessage() != null) {
            Matcher m = SUB_ERROR_CODE.matcher(ex.getMessage());
            if (m.matches()) {
                switch (Integer.parseInt(m.group(1), 16)) {
                    // These account-state exceptions make the provider manager stop trying further
                    // servers. They are not counted as failed passwords.
                    case PASSWORD_EXPIRED:
                    case PASSWORD_NEEDS_RESET:
                        return new CredentialsExpiredException("Password expired", ex);
                    case ACCOUNT_DISABLED:
                        return new DisabledException("Account disabled", ex);
                    case ACCOUNT_EXPIRED:
                        return new AccountExpiredException("Account expired", ex);
                    case ACCOUNT_LOCKED:
                        return new LockedException("Account locked", ex);
                    // An unknown name and a wrong password both become bad credentials, so the
                    // caller cannot tell which it was.
                    case USERNAME_NOT_FOUND:
                    case INVALID_PASSWORD:
                    case NOT_PERMITTED:
                    case INVALID_WORKSTATION:
                    default:
                        break;
                }
            }
        }
        return new BadCredentialsException("Bad credentials", ex);
    }

    /**
     * Finds the one entry the search filter gives for the user under the domain's root and
     * returns the values of its group attribute. The filter's {0} is the whole
     * {@code user@domain} name when the filter tests userPrincipalName, otherwise the bare account
     * name; JNDI escapes it, so a name cannot change the filter.
     */
    private List<String> findGroups(LdapContext ctx, String username, String bindPrincipal, String domain)
            throws NamingException {
        String groupAttribute = config.getGroupAttribute();
        String account = config.usingUserPrincipalName() ? bindPrincipal : bindPrincipal.substring(0, bindPrincipal.lastIndexOf('@'));

        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[]{groupAttribute});

        List<String> groups = new ArrayList<>();
        int found = 0;
        NamingEnumeration<SearchResult> results = ctx.search(rootDn(domain), config.getSearchFilterOrDefault(),
                new Object[]{account}, controls);
        try {
            while (results.hasMore()) {
                SearchResult result = results.next();
                // Counted even when the attribute is missing, so a user with no groups is still
                // found.
                found++;
                Attribute attr = result.getAttributes().get(groupAttribute);
                if (attr != null) {
                    NamingEnumeration<?> values = attr.getAll();
                    while (values.hasMore()) {
                        groups.add(String.valueOf(values.next()));
                    }
                }
            }
        } catch (PartialResultException ex) {
            // AD ends a search from the domain root with referrals to other partitions, which
            // are ignored.
        } finally {
            // Closed on every path, including the ignored referral.
            results.close();
        }

        // No entry, or more than one (say, a filter matching two accounts), refuses the login
        // rather than merging groups.
        if (found != 1) {
            LOG.log(Level.INFO, "LDAP search for {0} found {1} entries", new Object[]{username, found});
            throw new BadCredentialsException("User entry not found");
        }
        return groups;
    }

    /**
     * "example.com" becomes "dc=example,dc=com".
     */
    private static String rootDn(String domain) {
        StringBuilder sb = new StringBuilder();
        for (String part : domain.split("\\.")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Each label is escaped as a DN value.
            sb.append("dc=").append(Rdn.escapeValue(part));
        }
        return sb.toString();
    }

    /**
     * A configured group matches a group value given either as its full DN or as its common name:
     * "Admins" and "CN=Admins,OU=Groups,DC=example,DC=com" both match that DN. Case is ignored.
     */
    private static boolean isMemberOfAny(List<String> memberOf, List<String> configured) {
        for (String group : configured) {
            String wanted = group.trim();
            // A blank setting would otherwise match a blank group value.
            if (wanted.isEmpty()) {
                continue;
            }
            for (String value : memberOf) {
                if (value.equalsIgnoreCase(wanted) || commonName(value).equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String commonName(String dn) {
        try {
            LdapName name = new LdapName(dn);
            // LdapName counts from the right, so the last index is the leftmost part. For
            // "CN=Admins,OU=Groups,DC=example,DC=com" that is "CN=Admins", giving "Admins".
            if (name.size() > 0) {
                Rdn rdn = name.getRdn(name.size() - 1);
                if ("cn".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (NamingException ex) {
            // Not a DN: only the whole value can match.
        }
        return dn;
    }

    private static void close(LdapContext ctx) {
        try {
            // Close errors are only logged, because the outcome of the login is already settled.
            ctx.close();
        } catch (NamingException ex) {
            LOG.log(Level.FINE, "LDAP close {0}", ex.getMessage());
        }
    }

    /**
     * The socket factory for LDAPS when self-signed server certificates are allowed: it accepts
     * any certificate chain. The JDK still checks that the certificate names the server. JNDI
     * creates it by name through {@link #getDefault()}.
     */
    public static class SelfSignedSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        public SelfSignedSocketFactory() {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{new AcceptAnyCertificate()}, new SecureRandom());
                delegate = ctx.getSocketFactory();
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * JNDI calls this static method by name. Each call returns a new factory.
         */
        public static SocketFactory getDefault() {
            return new SelfSignedSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return delegate.createSocket();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return delegate.createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return delegate.createSocket(address, port, localAddress, localPort);
        }
    }

    private static class AcceptAnyCertificate implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
