/*
 * Lets a request through only while LicenseManager reports at least one licensed Google agent,
 * checking on each call.
 */
package com.zenrelix.ascema.managerservice.rest.security;

import com.zenrelix.ascema.managerservice.license.LicenseManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.logging.Logger;

public class GoogleLicenseFilter implements Filter {
    private static final Logger LOG = Logger.getLogger(GoogleLicenseFilter.class.getName());

    private final LicenseManager mgr;

    public GoogleLicenseFilter(LicenseManager mgr) {
        this.mgr = mgr;
    }
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Held as an Integer, so the comparison below unboxes it; a null count would throw
        // NullPointerException instead of blocking.
        Integer maxGoogleAgents = mgr.getMaxGoogleAgents();
        // Blocked requests end here with a logged warning and no response written.
        if (maxGoogleAgents <= 0) {
            LOG.warning("Attempt to call google method when not licensed");
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {}

    @Override
    public void init(FilterConfig fc) throws ServletException {}

}
