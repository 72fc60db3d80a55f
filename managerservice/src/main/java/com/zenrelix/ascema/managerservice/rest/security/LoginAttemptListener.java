package com.zenrelix.ascema.managerservice.rest.security;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Component;

/**
 * Feeds the outcome of each login ({@code POST /login}, through the authentication manager) to
 * {@link LoginAttemptService}, keyed the way {@link UserStore#loadUserByUsername} checks it: the
 * client IP and the lower-cased name.
 * <br>
 * Only a wrong password or unknown name counts as a failure; an attempt refused because the
 * account is already locked does not lengthen the lock.
 */
@Component
public class LoginAttemptListener {

    @Autowired
    private LoginAttemptService loginAttemptService;

    /**
     * Spring injects a proxy to the request being handled, so this singleton reads the address of
     * the current login on each event.
     */
    @Autowired
    private HttpServletRequest request;

    @EventListener
    public void onFailure(AuthenticationFailureBadCredentialsEvent ev) {
        loginAttemptService.loginFailed(key(ev.getAuthentication().getName()));
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent ev) {
        // A success clears the penalties of both the address and the name.
        loginAttemptService.loginSucceeded(key(ev.getAuthentication().getName()));
    }

    private LoginAttemptService.IpAndPrinciple key(String name) {
        // Lower-casing lets "Bob" and "bob" share one count, as UserStore expects.
        return new LoginAttemptService.IpAndPrinciple(request.getRemoteAddr(), name.toLowerCase());
    }
}
