/*
 * Reads the Alfresco agent allowance from LicenseManager on every request and passes the request
 * on only when that allowance is positive.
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

/**
 * This filter prevents access to the alfresco api unless there is at least one alfresco license.
 */
public class AlfrescoLicenseFilter implements Filter {
    private static final Logger LOG = Logger.getLogger(AlfrescoLicenseFilter.class.getName());

    private final LicenseManager mgr;

    public AlfrescoLicenseFilter(LicenseManager mgr) {
        this.mgr = mgr;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        long maxAlfrescoAgents = mgr.getMaxAlfrescoAgents();
        // Zero or a negative count ends the request here with only a warning logged; nothing is
        // written to the response, and later filters and the target never run.
        if (maxAlfrescoAgents <= 0) {
            LOG.warning("Attempt to call alfresco method when alfresco not licensed");
            return;
        }
        chain.doFilter(request, response);
    }

    /**
     * The filter needs no setup or cleanup; the LicenseManager arrives through the constructor.
     */
    @Override
    public void destroy() {}

    @Override
    public void init(FilterConfig fc) throws ServletException {}

}
