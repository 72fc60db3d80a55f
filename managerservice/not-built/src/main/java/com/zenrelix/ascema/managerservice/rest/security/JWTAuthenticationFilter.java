/*
 * Handles login by reading a JSON body with user and pass fields, authenticating them through the
 * injected AuthenticationManager and, on success, writing a signed bearer token from JWTProvider
 * into the Authorization response header. Failed authentication is forwarded inside the server to
 * /api/users/401 rather than redirected. The success override only writes the header and does not
 * pass the request further down the filter chain.
 */
package com.zenrelix.ascema.managerservice.rest.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.managerdomain.web.LoginRequest;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class JWTAuthenticationFilter extends UsernamePasswordAuthenticationFilter {
    private final AuthenticationManager authenticationManager;
    private final JWTProvider jwtProvider;

    public JWTAuthenticationFilter(AuthenticationManager authenticationManager, JWTProvider jwtProvider) {
        this.authenticationManager = authenticationManager;
        this.jwtProvider = jwtProvider;
        // Forwarding keeps the original request and response, so the failure is handled in the
        // same request by an endpoint the security rules permit without login.
        SimpleUrlAuthenticationFailureHandler handler = new SimpleUrlAuthenticationFailureHandler("/api/users/401");
        handler.setUseForward(true);
        setAuthenticationFailureHandler(handler);
    }

    @Override public Authentication attemptAuthentication(HttpServletRequest req, HttpServletResponse res) throws AuthenticationException {
        try {
            LoginRequest creds = new ObjectMapper().readValue(req.getInputStream(), LoginRequest.class);
            // Authorities start empty; the Authentication that comes back carries whatever
            // authorities the accepting provider assigns.
            return authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(
                    creds.getUser(), creds.getPass(), new ArrayList<>()
            ));
        } catch (IOException e) {
            // An unreadable or malformed body surfaces as an unchecked exception, not an
            // AuthenticationException, so it does not reach the failure handler set in the
            // constructor.
            throw new RuntimeException(e);
        }
    }

    @Override protected void successfulAuthentication(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Authentication auth)
            throws IOException, ServletException {
        String token = jwtProvider.createToken(auth);
        res.addHeader("Authorization", "Bearer " + token);
    }
}
