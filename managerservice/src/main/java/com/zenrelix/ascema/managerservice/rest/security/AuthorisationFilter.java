package com.zenrelix.ascema.managerservice.rest.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * Turns the {@code Authorization: Bearer <token>} header that {@link JWTProvider} issued at login
 * into the caller's authentication for this request: the principal is the token's subject (the
 * user name, as a String) and the authorities are its comma-joined "role" claim.
 * <br>
 * A request without a bearer token, or with one that is expired, altered or signed by another
 * key, goes on unauthenticated, so the rules in {@link SecurityConfig} refuse it wherever a role
 * is needed. No session is kept; the token is checked on every call.
 */
public class AuthorisationFilter extends BasicAuthenticationFilter {

    private static final Logger LOG = Logger.getLogger(AuthorisationFilter.class.getName());
    private static final String HEADER = "Authorization";
    private static final String ROLE_CLAIM = "role";

    private final JWTProvider jwtProvider;

    public AuthorisationFilter(AuthenticationManager authenticationManager, JWTProvider jwtProvider) {
        super(authenticationManager);
        this.jwtProvider = jwtProvider;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        String header = req.getHeader(HEADER);
        // Any other scheme, Basic included, is passed on untouched. doFilterInternal is overridden
        // without calling super, so the base class never reads Basic credentials.
        if (header == null || !header.startsWith(JWTProvider.TOKEN_PREFIX)) {
            chain.doFilter(req, res);
            return;
        }

        try {
            // The whole header, prefix included, is handed to validateToken.
            UsernamePasswordAuthenticationToken auth = toAuthentication(jwtProvider.validateToken(header));
            // A new context is set rather than the current one changed, so nothing else holding
            // the old context sees the change.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(auth);
            SecurityContextHolder.setContext(context);
        } catch (JwtException | IllegalArgumentException ex) {
            // IllegalArgumentException is what the parser throws for an empty token.
            LOG.log(Level.FINE, "Rejected bearer token: {0}", ex.getMessage());
            // A bad token must not leave an earlier authentication on this thread. The request
            // then goes on as anonymous.
            SecurityContextHolder.clearContext();
        }
        // Reached on every path, so refusing the request is always left to the rules in
        // SecurityConfig.
        chain.doFilter(req, res);
    }

    /**
     * A token without a subject authenticates no one; one without roles gives a user with no
     * authorities, whom every guarded path refuses.
     */
    private static UsernamePasswordAuthenticationToken toAuthentication(Claims claims) {
        String user = claims.getSubject();
        if (user == null || user.isEmpty()) {
            throw new JwtException("No subject in token");
        }
        List<SimpleGrantedAuthority> authorities = new ArrayList<>();
        String roles = claims.get(ROLE_CLAIM, String.class);
        if (roles != null) {
            // "ADMIN, ,BASIC" gives ADMIN and BASIC. Each value is taken as the authority name as
            // it stands, and hasRole("ADMIN") in SecurityConfig matches only the authority
            // ROLE_ADMIN.
            for (String role : roles.split(",")) {
                if (!role.isBlank()) {
                    authorities.add(new SimpleGrantedAuthority(role.trim()));
                }
            }
        }
        // The three-argument constructor marks the token as authenticated. The JWT itself is not
        // kept as credentials.
        return new UsernamePasswordAuthenticationToken(user, null, authorities);
    }
}
