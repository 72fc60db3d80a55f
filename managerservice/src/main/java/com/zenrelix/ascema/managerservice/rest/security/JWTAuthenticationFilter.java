/*
 * Handles login requests in the Spring Security filter chain. It reads a JSON body with user and
 * password, authenticates it through the AuthenticationManager, and on success writes a JWT from
 * JWTProvider into the Authorization response header. Failed authentication is forwarded inside
 * the server to the /api/users/401 endpoint by the handler set up in the constructor.
 */
package com.zenrelix.ascema.managerservice.rest.security;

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

import tools.jackson.databind.ObjectMapper;

/**
 * Authenticates the request using Spring Security
 * Returns JWT token to user if authentication is successful
 */
public class JWTAuthenticationFilter extends UsernamePasswordAuthenticationFilter {
    private final AuthenticationManager authenticationManager;
    private final JWTProvider jwtProvider;

    public JWTAuthenticationFilter(AuthenticationManager authenticationManager, JWTProvider jwtProvider) {
        this.authenticationManager = authenticationManager;
        this.jwtProvider = jwtProvider;

        final SimpleUrlAuthenticationFailureHandler handler = new SimpleUrlAuthenticationFailureHandler("/api/users/401");
        // Forwarding keeps the request inside the server instead of sending the client a redirect,
        // so the client receives that endpoint's response at the URL it posted to.
        handler.setUseForward(true);
        setAuthenticationFailureHandler(handler);


    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest req,
                                                HttpServletResponse res) throws AuthenticationException {
        try {
            // read the login credentials from the request body
            LoginRequest creds = new ObjectMapper()
                    .readValue(req.getInputStream(), LoginRequest.class);


            // The token starts with an empty authority list, and the manager returns the
            // authenticated result with whatever authorities it resolves.
            return authenticationManager.authenticate(
                    new UsernamePasswordAuthenticationToken(
                            creds.getUser(),
                            creds.getPass(),
                            new ArrayList<>())
            );

        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Overrides the base behaviour without calling super, so the only effect of a successful login
     * here is the response header; the base class's success handler and security-context handling
     * are not invoked.
     */
    @Override
    protected void successfulAuthentication(HttpServletRequest req,
                                            HttpServletResponse res,
                                            FilterChain chain,
                                            Authentication auth) throws IOException, ServletException {
        // Generate a JWT token
        final String token = jwtProvider.createToken(auth);

        // Append it to the response headers
        res.addHeader("Authorization", "Bearer " + token);


    }
}
