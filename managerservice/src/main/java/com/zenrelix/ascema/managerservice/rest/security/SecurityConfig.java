/*
 * Builds the application's Spring Security filter chain. It registers a database authentication
 * provider and, when LDAP settings allow, one Active Directory provider per URL and domain. It
 * then sets CSRF from the settings file, maps URL patterns to roles, makes sessions stateless and
 * installs the JWT login and authorisation filters. The same JWTProvider bean goes to both
 * filters, so tokens are issued and checked with one key.
 */
package com.zenrelix.ascema.managerservice.rest.security;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerservice.rest.security.ad.ADAuthProvider;
import com.zenrelix.ascema.managerservice.rest.security.ad.LDAPConfig;
import com.zenrelix.ascema.managerservice.rest.security.ad.LdapCredentialsLoader;
import com.zenrelix.ascema.managerservice.rest.security.ad.UrlAndDomain;

import jakarta.servlet.DispatcherType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;

@Configuration
@EnableWebSecurity
public class SecurityConfig {
    private static final Logger LOG = Logger.getLogger(SecurityConfig.class.getName());

    @Lazy
    @Autowired
    private UserStore userStore;
    @Autowired
    private JWTProvider jwtProvider;

    /**
     * Providers are tried in registration order, so the database provider is consulted before any
     * AD provider. If LDAP setup throws, the error is logged and only database login remains.
     */
    private void configure(AuthenticationManagerBuilder auth) {

        auth.authenticationProvider(dbAuthProvider());

        try {
            LdapCredentialsLoader.updateFromConfig();

            LDAPConfig ldapConfig = new LDAPConfig();
            // Missing details or a disabled flag skips AD entirely, leaving just the database
            // provider.
            if (! ldapConfig.hasEnoughDetails() || ! ldapConfig.isEnabled()){
                LOG.info("Ldap auth not enabled");
               return;
            }

            for (UrlAndDomain uad : ldapConfig.getUrlAndDomains()){
                // Each URL and domain pair gets its own provider, built with the user store and
                // the shared LDAP config.
                ADAuthProvider adProvider = new ADAuthProvider(userStore,uad, ldapConfig);
                adProvider.setConvertSubErrorCodesToExceptions(true);
                adProvider.setUseAuthenticationRequestCredentials(true);
                auth.authenticationProvider(adProvider);
            }
        }
        catch (Exception e){
            LOG.log(Level.INFO,"Active directory exception {0}" ,e.getMessage());
        }


    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        AuthenticationManagerBuilder authenticationManagerBuilder =
                http.getSharedObject(AuthenticationManagerBuilder.class);

        configure(authenticationManagerBuilder);

        SettingsFile settings = SettingsFile.getInstance();
        // CSRF protection with a cookie-stored token is on only when both the UI SSL and UI CSRF
        // settings are true; otherwise CSRF is disabled.
        if (settings.getUISSL() && settings.getUICSRF()){
            LOG.info("Using csrf");
            CookieCsrfTokenRepository rep = new CookieCsrfTokenRepository() ;
            http.csrf(csrf -> csrf.csrfTokenRepository(rep  ));
        }
        else{
            LOG.info("Not using csrf");
            http.csrf(AbstractHttpConfigurer::disable);
        }

        http.authorizeHttpRequests(authorize -> authorize
                .dispatcherTypeMatchers(DispatcherType.ASYNC, DispatcherType.ERROR).permitAll()
                        .requestMatchers("/actuator/**") .hasRole("ADMIN")
                //Unsecured
                        .requestMatchers(HttpMethod.GET, "/*.html", "/favicon.ico", "/*.html", "/*.css", "/*.js", "/*.png", "/*.svg", "/*.eot", "/*.ttf", "/*.woff", "/*.woff2", "/*.svg", "/*.map", "/*.jpg", "/assets/**") .permitAll()
                        .requestMatchers("/", "/login", "/api/users/401", "/api/users/locked/*" , "/api/users/hint/*","/api/users/ping", "/api/users/checkadminexists", "/api/help/url") .permitAll()
                        .requestMatchers(HttpMethod.GET, "/api/admin/settings/companyname","/api/admin/settings/logo","/api/admin/settings/policytext","/api/admin/settings/policyurl","/api/admin/settings/allowedcontentreason","/api/admin/license/exists","/api/admin/license/alfrescoenabled","/api/admin/license/atlassianenabled","/api/admin/license/o365enabled","/api/admin/license/googleenabled","/api/admin/settings/ldapindividualreports","/api/admin/settings/ldapindividualreportsignorefailures","/api/admin/settings/allowedknowledgeBase","/api/results/wait","/api/o365/getuserfromid/*", "/api/async/sse","/api/knowledgebase/templates") .permitAll()
                        .requestMatchers(HttpMethod.POST, "/api/results/getdevicelatest", "/api/results/geto365userlatest", "/api/results/getgoogleuserlatest", "/api/results/getfilelatestfordevice", "/api/results/getfilelatestforuser", "/api/results/updatestatus", "/api/results/setstatusforfile", "/api/results/updatemultiplestatus", "/api/results/confirm", "/api/results/historybyfile", "/api/results/openfile","/api/knowledgebase/lookup") .permitAll()
                        .requestMatchers(HttpMethod.POST, "/api/users/set-sysadmin-pass") .permitAll()
                        .requestMatchers(HttpMethod.POST, "/api/quarantine/revertrequest", "/api/quarantine/delete") .permitAll()


                //Allow viewing by users that are not quite admins
                        .requestMatchers(HttpMethod.GET, "/api/admin/license/expired", "/api/admin/settings/isprimary", "/api/admin/settings/alertconfig", "/api/admin/settings/isstandalone", "/api/admin/settings/serverlocation", "/api/admin/settings/issecondary", "/api/admin/license/fileserverenabled", "/api/admin/settings/datarepo" ) .hasAnyRole("BASIC","ADMIN","AUDITOR")
                        .requestMatchers(HttpMethod.POST, "/api/admin/settings/alerturl", "/api/admin/settings/alertconfig", "/api/admin/settings/datarepo", "/api/admin/settings/isstandalone", "/api/admin/settings/issecondary") .hasAnyRole("BASIC","ADMIN","AUDITOR")

                //Admin
                        .requestMatchers("/api/admin/**","/api/users/sign-up", "/api/users/delete/*" , "/api/users/userroles", "/api/users/check/*","/api/users/setuserrole", "/api/devices/log/*", "/api/hero/updatedailyrecords") .hasRole("ADMIN")

                //Auditor Only
                        .requestMatchers(HttpMethod.GET, "/api/results/unredact/*", "/api/dbsearch/unredact/*") .hasRole("AUDITOR")

                //Any
                        .requestMatchers("/api/token/refresh") .hasAnyRole("BASIC","ADMIN","AUDITOR","INDIVIDUAL_REPORTS")

                //All Users, Bit more thought needed
                        .requestMatchers("/api/**") .hasAnyRole("BASIC","ADMIN","AUDITOR")


                //anything else is not needed yet, allow auth users in
                        .anyRequest() .authenticated()
        );

        // STATELESS means no HttpSession is created or used to hold the security context, so every
        // request must carry its token.
        http.sessionManagement(sm -> sm
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS));


        // Applies JwtConfigurer, whose configure runs during http.build() below.
        http.with(new JwtConfigurer(), Customizer.withDefaults());
        return http.build();
    }


    /**
     * BCrypt at the library's default strength; stored password hashes must be BCrypt for the
     * database provider to match them.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public DaoAuthenticationProvider dbAuthProvider() {
        // Because this is a @Configuration class, the direct calls to passwordEncoder() here and
        // to dbAuthProvider() in configure return the container's singleton beans rather than new
        // objects.
        DaoAuthenticationProvider authProvider = new DaoAuthenticationProvider(userStore);
        authProvider.setPasswordEncoder(passwordEncoder());
        return authProvider;
    }


    /**
     * An inner class, so it can reach this configuration's jwtProvider; configure reads the
     * AuthenticationManager that HttpSecurity has already built by that point.
     */
    public class JwtConfigurer extends AbstractHttpConfigurer<JwtConfigurer, HttpSecurity> {

        @Override
        public void configure(HttpSecurity builder) {
            AuthenticationManager authenticationManager =
                    builder.getSharedObject(AuthenticationManager.class);
            // addFilter places each filter by its known type, so JWTAuthenticationFilter takes the
            // UsernamePasswordAuthenticationFilter slot and by default handles POST /login.
            builder.addFilter(new JWTAuthenticationFilter(authenticationManager,jwtProvider));
            builder.addFilter(new AuthorisationFilter(authenticationManager, jwtProvider));
        }

        /**
         * Returns the HttpSecurity this configurer is applied to.
         */
        public HttpSecurity build() {
            return getBuilder();
        }


    }

}
