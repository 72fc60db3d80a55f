package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.web.ChangePwdRequest;
import com.zenrelix.ascema.managerdomain.web.RegisterUserRequest;
import com.zenrelix.ascema.managerdomain.web.SetSysAdminPassword;
import com.zenrelix.ascema.managerdomain.web.UserRole;
import com.zenrelix.ascema.managerdomain.web.WebUserNotification;
import com.zenrelix.ascema.managerpersistence.NotificationStore;
import com.zenrelix.ascema.managerservice.rest.exceptions.SysAdminAlreadySetException;
import com.zenrelix.ascema.managerservice.rest.security.RateLimiter;
import com.zenrelix.ascema.managerservice.rest.security.UserStore;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/users")
public class UserRestService {

    private static final Logger LOG = Logger.getLogger(UserRestService.class.getName());

    /**
     * Fixed account name that setSysAdminPassword and adminExists both look up.
     */
    private final String SYS_ADMIN = "administrator";


    /**
     * One limiter per remote host, created on first lookup. get never rewrites an entry, so it
     * expires 100 seconds after creation. The listener then stops the evicted limiter, and the
     * host's next request gets a fresh one.
     */
    private final LoadingCache<String, RateLimiter> ipToRateLimitHintCache
            = CacheBuilder.newBuilder()
                    .expireAfterWrite(100, TimeUnit.SECONDS)
                    .removalListener((RemovalNotification<String, RateLimiter> r) -> r.getValue().stop())
                    .build(new CacheLoader<String, RateLimiter>() {
                        @Override
                        public RateLimiter load(String key) {
                            return RateLimiter.create(5, TimeUnit.MINUTES); //maximum 5 permits (getHint calls) per minute
                        }
                    });
    
    @Autowired
    UserStore userStore;
    
    @Autowired
    NotificationStore notificationsStore;
    
    @Autowired
    private HttpServletRequest request;


    /**
     * Used by the webapp to determine if we can connect to the server or not.
     *
     * @return true.
     */
    @CrossOrigin(origins = "*", maxAge = 4800, allowCredentials = "false")
    @GetMapping("/ping")
    public boolean ping() {
       return true;
    }
    
    /**
     * Target for failed logins. It reads the exception Spring Security left in the request to tell
     * a locked account (423) from bad credentials (401).
     */
    @RequestMapping(value = "/401")
    public ResponseEntity<String> fourZeroOne() {
        Exception ex = (Exception) request.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
        if (ex instanceof LockedException) {
            return new ResponseEntity("Account is blocked after too many attempts. Try again in 15 minutes", HttpStatus.LOCKED);
        }
        return new ResponseEntity("Bad Credentials", HttpStatus.UNAUTHORIZED);
    }
    

    /**
     * Registers a new user account, either by sign-up or by an admin adding a user.
     *
     * @param lr pass, user.
     * @return true if the user is registered.
     */
    @PostMapping("/sign-up")
    public boolean signUp(@RequestBody RegisterUserRequest lr) {
       // An empty Optional means nothing was registered. The admin and auditor flags are taken
       // from the request as sent.
       Optional<UserDetails> ret = userStore.registerNewUserAccount(lr.getUser(), lr.getPass(), lr.getHint(), lr.isIsAdmin(), lr.isIsAuditor());
       return (ret.isPresent());
    }

    /**
     * Works only once. If the administrator account exists it throws SysAdminAlreadySetException,
     * otherwise it creates the account as admin and not auditor. The store's result is not
     * returned.
     */
    @PostMapping("/set-sysadmin-pass")
    public void setSysAdminPassword(@RequestBody SetSysAdminPassword lr) {
       boolean sysadminexists;
       try {
           // Absence can show up as a null return or as UsernameNotFoundException; both count as
           // not existing.
           sysadminexists = userStore.loadUserByUsername(SYS_ADMIN)!=null;
       }
       catch(UsernameNotFoundException ex) {
           sysadminexists = false;
       }

       //refuse if the sysadmin account already exists
       if ( sysadminexists ) throw new SysAdminAlreadySetException();

       //now add the sysadmin
       userStore.registerNewUserAccount(SYS_ADMIN, lr.getPass(), lr.getHint(), true, false);
    }


    /**
     * Checks whether a user exists.
     *
     * @param user the user name
     * @return true if user exists
     */
    @GetMapping("/check/{user}")
    public boolean exists(@PathVariable("user") String user) {
       try {
           return userStore.loadUserByUsername(user)!=null;
       }
       catch(UsernameNotFoundException ex)
       {
           return false;
       }
    }    

    /**
     * Checks whether the administrator user is set up.
     * 
     * @return true if the administrator user is set up.
     */
    @GetMapping("/checkadminexists")
    public boolean adminExists() {
       try {
           return userStore.loadUserByUsername(SYS_ADMIN)!=null;
       }
       catch(UsernameNotFoundException ex)
       {
           return false;
       }
    }

    /**
     * Lists all users and their roles
     *
     * @return List of UserRole(s)
     */
    @GetMapping("/userroles")
    public List<UserRole> getAllUsers() {
        return userStore.getAllLocal();  
    }

    /**
     * Sets the roles of a user.
     *
     * @param principal Authentication principal.
     * @param userRole user and roles.
     * @return true if change was processed
     */
    @PostMapping("/setuserrole")
    public boolean setUserRole(Principal principal, @RequestBody UserRole userRole) {
       // The caller's name is passed along with the target roles, and the store decides whether
       // the change goes through.
       return userStore.setUserRole(principal.getName(), userRole);
    }


    /**
     * Deletes a user account
     *
     * @param user name.
     * @return true if this is deleted.
     */
    @DeleteMapping("/delete/{user:.+}") //handle email with dot being truncated
    public boolean deleteUser(@PathVariable("user") String user) {
      return userStore.removeUser(user);
    }

    /**
     * Changes password for the specified account
     *
     * @param principal the user is authed in Principal entity, so doesn't need to be passed in
     * @param lr old, new, new verify entered by user
     * @return true if the password is changed
     */
    @PostMapping("/changepwd")
    public boolean changePwd(Principal principal, @RequestBody ChangePwdRequest lr) {
      try {
         // The old password goes to the store with the new one. An unknown user yields false
         // rather than an error status.
         return userStore.setPassword(principal.getName(), lr.getOld(), lr.getPass(), lr.getHint());
      } 
      catch(UsernameNotFoundException ex)
      {
         return false;
      }
    }
    
    
    /**
     * Admin can set password for any user
     *
     * @param req This is the RegisterUserRequest object
     * @return true if the user is found and password is updated.
     */
    @PostMapping("/setpw")
    public boolean setpw(@RequestBody RegisterUserRequest req) {

      try {
        // Checked here against the security context: only callers holding ROLE_ADMIN reach the
        // store. Others get false and a log line, still with status 200.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String caller = authentication.getName();
        if (authentication.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN"))) 
        {
          LOG.log(Level.INFO, "{0} is an admin. Setting pwd for {1}", new Object[]{caller, req.getUser()});
          return userStore.setPasswordFromAdmin(req.getUser(), req.getPass(), req.getHint());
        }
        else {
          LOG.log(Level.INFO, "{0} cannot set password for {1}", new Object[]{caller, req.getUser()});
          return false; 
        }
      } 
      catch (UsernameNotFoundException ex) 
      {
        return false;
      }
    }


    
    /**
     * Get the hint for specified user; Max 5 attempts before we rate limit
     *
     * @param request The HttpServletRequest request (not null).
     * @param user The user name.
     * @return Hint for this user name, or an empty string if rate limited.
     */
    @GetMapping("/hint/{user}")
    public String getHint(HttpServletRequest request, @PathVariable("user") String user) {
      // getRemoteHost may give a host name or an address, and behind a proxy it is the proxy's, so
      // all clients behind one proxy share a limiter.
      String from = request.getRemoteHost();
      try {
        RateLimiter ratelimiter = ipToRateLimitHintCache.get(from);
        // A refused request returns an empty string with status 200, which the caller cannot tell
        // apart from an empty hint.
        boolean allow = ratelimiter.tryAcquire();
        if (!allow) {
          // too many hint requests from this host
          LOG.warning("Rate limit getHint");
          return "";
        }

        return userStore.getHint(user);
      } catch (ExecutionException ex) {
        Logger.getLogger(UserRestService.class.getName()).log(Level.SEVERE, null, ex);
        return "";
      }
    }    

    @RequestMapping("/user")
    public Principal user(Principal user) {
      return user;
    }
    
    /**
     * Seconds the user remains locked for.
     *
     * @param user The user name.
     * @return The seconds to lock the user for (if they failed logging in).
     */
    @GetMapping("/locked/{user}")
    public long lockedseconds(@PathVariable("user") String user) {
      return userStore.getLockedSeconds(user);
    }
    
    
    /**
     * User notifications
     *
     * @param principal Authentication user
     * @return the list of notifications they've currently got!
     */
    @GetMapping("/notifications")
    public List<WebUserNotification> getNotifications(Principal principal) {
      // With no authenticated user, or no stored notifications, the result is an empty list rather
      // than an error.
      if (principal == null) {
        return Collections.emptyList();
      }
      Optional<List<Notification>> opt = notificationsStore.getAllNotifications(principal.getName());
      if ( opt.isPresent() ) 
      {
        List<Notification> notifications = opt.get();
        List<WebUserNotification> ret = new ArrayList<>();
        for (Notification n : notifications) {
          ret.add(new WebUserNotification(n));
        }
        return ret;
      }
      return Collections.emptyList();
    }

    
    /**
     * Delete a notification
     *
     * @param principal The entity of user and roles.
     * @param notificationid The notification ID
     * @return true if deleted
     */
    @PostMapping("/notifications/delete")
    public boolean deleteNotification(Principal principal, @RequestParam("notificationid") String notificationid) {
      // Unauthenticated calls delete nothing and return false.
      if (principal == null) {
        return false;
      }
      return notificationsStore.deleteNotification(principal.getName(), notificationid);
    }

    
    /**
     * Delete all notifications for this user
     *
     * @param principal The user and roles
     * @return true if any exist and are deleted
     */
    @DeleteMapping("notifications/deleteall")
    public boolean deleteAllNotifications(Principal principal) {
      if (principal == null) {
        return false;
      }
      return notificationsStore.deleteAllNotifications(principal.getName());
    }

    
    /**
     * Mark a notification as read
     *
     * @param principal The user and roles
     * @param notificationid The notification guid
     * @return true if found
     */
    @PatchMapping("/notifications/read")
    public boolean setReadByUser(Principal principal, @RequestParam("notificationid") String notificationid) {
      if (principal == null) {
        return false;
      }
      return notificationsStore.markNotificationasread(principal.getName(), notificationid);
    }
         

    // Parse UserRole request values from JSON
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {

      // Lets a JSON string request value bind to UserRole. It does not apply to @RequestBody,
      // which goes through message converters. Malformed JSON makes Gson throw
      // JsonSyntaxException.
      dataBinder.registerCustomEditor(UserRole.class, new PropertyEditorSupport() {

        Object value;

        @Override
        public Object getValue() {
          return value;
        }

        @Override
        public void setAsText(String text) throws IllegalArgumentException {
          value = new Gson().fromJson(text, UserRole.class);
        }
      });
    }    
    
}
