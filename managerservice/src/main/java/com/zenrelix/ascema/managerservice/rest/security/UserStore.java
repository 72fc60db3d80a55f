/*
 * Loads, creates and edits application users for Spring Security, with usernames lowercased before
 * every repository lookup. Login goes through loadUserByUsername, which first asks
 * LoginAttemptService whether the client IP and name pair is blocked, then builds a User from the
 * repository row and marks it locked if so. Account creation (local via registerNewUserAccount,
 * remote via addRemoteUser) saves through addUser and posts a welcome notification. The admin and
 * auditor flags map to authorities through getGrantedAuths. Methods that read the client IP depend
 * on the injected request, so they must run while an HTTP request is being served.
 */
package com.zenrelix.ascema.managerservice.rest.security;

import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerdomain.domain.UserPassword;
import com.zenrelix.ascema.managerdomain.web.UserRole;
import com.zenrelix.ascema.managerpersistence.IUserRepository;
import com.zenrelix.ascema.managerpersistence.NotificationStore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * This class manages the users and passwords in the user repository.
 * <br><br>
 * Remote users are added with {@link #addRemoteUser(java.lang.String, boolean, boolean)}.
 */
@Service
public class UserStore implements UserDetailsService {

    private final static Logger LOG = Logger.getLogger(UserStore.class.getName());

    @Autowired
    private IUserRepository repo;
    
    @Autowired
    private PasswordEncoder encoder;

    @Autowired
    private LoginAttemptService loginAttemptService;
    
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private NotificationStore notificationsStore;
    
    public static final String ADMIN_USER_NAME = "administrator";
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    public static final String ROLE_BASIC = "ROLE_BASIC";
    public static final String ROLE_AUDITOR = "ROLE_AUDITOR";
    public static final String ROLE_ANONYMOUS = "ROLE_ANONYMOUS";
    public static final String ROLE_INDIVIDUAL_REPORTS = "ROLE_INDIVIDUAL_REPORTS";
    public static final String BLOCKED = "blocked";
    public static final String ANONYMOUS_USER = "anonymousUser";
    
    /**
     * Each list holds exactly one authority, filled by the static block below. getGrantedAuths
     * copies from them into a new list, but getGrantedAuthsForIndividualReportsUser hands out its
     * list itself, so that one instance is shared by every caller.
     */
    private static final List<SimpleGrantedAuthority> authoritiesBasic = new ArrayList<>();
    private static final List<SimpleGrantedAuthority> authoritiesAdmin = new ArrayList<>();
    private static final List<SimpleGrantedAuthority> authoritiesAuditor = new ArrayList<>();
    private static final List<SimpleGrantedAuthority> authoritiesIndividualReports = new ArrayList<>();
    
    static {
        authoritiesAdmin.add(new SimpleGrantedAuthority(ROLE_ADMIN));
        authoritiesBasic.add(new SimpleGrantedAuthority(ROLE_BASIC));
        authoritiesAuditor.add(new SimpleGrantedAuthority(ROLE_AUDITOR));
        authoritiesIndividualReports.add(new SimpleGrantedAuthority(ROLE_INDIVIDUAL_REPORTS));
    }

    /**
     * Saves the user to the repository
     * @param up 
     */
    public void addUser(UserPassword up) {
        // Both addRemoteUser and registerNewUserAccount create accounts through this method, so it
        // is the single save-and-log path for new users.
        repo.save(up);
        LOG.log(Level.INFO, "new user {0}", up.getDisplayName());
    }
    
    /**
     * 
     * @param username
     * @return success
     */
    public boolean removeUser(String username) {
        // The lookup goes through getUser, so the name matches regardless of case; when nothing
        // matches, nothing is deleted and false is returned.
        Optional<UserPassword> opt = getUser(username);
        if( opt.isPresent()) {
            repo.delete(opt.get());
            LOG.log(Level.INFO, "Delete user {0}", username);
            return true;
        }
        return false;
    }
    
    public Optional<UserPassword> getUser(String username) {
        // Ids are looked up in lowercase, so "Alice" and "alice" find the same record; a null name
        // throws NullPointerException here.
        return repo.findById(username.toLowerCase());
    }
    
    public String getHint(String username) {
        Optional<UserPassword> up = getUser(username);
        if(up.isPresent()) {
            return up.get().getHint();
        }
        // An unknown user yields an empty string rather than an error, so callers see the same
        // result as for a user whose hint is empty.
        return "";
    }
    
    public List<UserRole> getAllLocal() {
        List<UserRole> ret = new ArrayList<>();
        // Remote users are skipped; each local user becomes a UserRole carrying only the display
        // name and the two role flags, with no password data.
        for(UserPassword up: repo.findAll()) {
            if(!up.isRemoteUser()) {
                ret.add(new UserRole(up.getDisplayName(), up.isIsAdmin(), up.isIsAuditor()));
            }
        }
        return ret;
    }
    
    public long getLockedSeconds(String username) {
        String ip = getClientIP();
        // The block key uses the name exactly as given and the current client IP;
        // loadUserByUsername lowercases the name before building its key.
        return loginAttemptService.getBlockedSeconds(new LoginAttemptService.IpAndPrinciple(ip, username));
    }

    /**
     * Returns a User whose authorities come from the stored flags; a blocked IP and name pair
     * still loads, only with accountNonLocked false.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, LockedException {
        String ip = getClientIP();
        boolean locked = false;
        String lcUserName = username.toLowerCase();
        // The block check runs before the repository lookup and only sets a flag, so a blocked but
        // existing user is returned locked and the authentication provider's account status check
        // can reject it.
        if (loginAttemptService.isBlocked(new LoginAttemptService.IpAndPrinciple(ip, lcUserName))) {
            LOG.log(Level.INFO, "Blocked user {0}", lcUserName);
            locked = true;
        }
            
        // Each row is read as [name, encoded password, admin flag, auditor flag]; only the first
        // row is used, and a null or empty result falls through to the not-found exception.
        List<Object[]> users = repo.findLocalById(lcUserName);
        if(users != null && !users.isEmpty()) {
            Object[] up = users.get(0);
            // The flags are unboxed from Boolean, so a null flag in the row throws
            // NullPointerException here.
            List<? extends GrantedAuthority> auths = getGrantedAuths((Boolean)up[2], (Boolean)up[3]);
            
            if (locked) {
                return new User((String)up[0], (String)up[1],
                true, true, true, /* enabled, accountNonExpired, credentialsNonExpired */
                false, auths);     /* accountNonLocked */
            }
            else {
                // This constructor sets enabled, non-expired, credentials-non-expired and
                // non-locked all to true.
                return new User((String)up[0], (String)up[1], auths);
            }
        } 

        LOG.log(Level.INFO,"User not found {0}",lcUserName);
        // Reached for an unknown name whether or not the pair is blocked, so an unknown user is
        // never reported as locked.
        throw new UsernameNotFoundException(lcUserName + "Not Found");
    }
    
    private String getClientIP() {
        // The injected request stands for the current HTTP request, so this returns the caller's
        // address only on a thread that is serving one.
        return request.getRemoteAddr();
    }
    
    /**
     * Add remote user. Do nothing if they already exist
     * @param username
     * @param admin
     * @param auditor
     */
    public void addRemoteUser(String username, boolean admin, boolean auditor) {
        // An existing user is left exactly as stored: its admin and auditor flags are not updated
        // and no welcome notification is sent.
        Optional<UserPassword> upOpt = getUser(username);
        if(upOpt.isPresent()) {
            return;
        }
        UserPassword up = UserPassword.createRemoteUser(username, admin, auditor);
        addUser(up);
        Notification n = new Notification("Welcome " + username +"!", "You can find user documentation in the Help section.", NotificationType.SUCCESS);
        notificationsStore.addNotification(username, n);
    }
    
    /**
     * Returns empty when the name is taken; otherwise stores the encoded password, posts a welcome
     * notification and returns a User built from the saved record.
     */
    public Optional<UserDetails> registerNewUserAccount(String user, String pass, String hint, boolean admin, boolean auditor) {
        Optional<UserPassword> upOpt = getUser(user);
        if(upOpt.isPresent()) {
            LOG.log(Level.WARNING, "User already exists {0}", user);
            return Optional.empty();
        }
        String enc = encoder.encode(pass);
        UserPassword up = UserPassword.createLocalUser(user, enc, hint, admin, auditor);
        addUser(up);
        Notification n = new Notification("Welcome "+user+"!", 
                "You can find user documentation in the Help section.", 
                NotificationType.SUCCESS);
        notificationsStore.addNotification(user, n);
        return Optional.of(new User(up.getDisplayName(), up.getEncpass(), getGrantedAuths(up.isIsAdmin(), up.isIsAuditor())));
    }
    
    /**
     * Builds a fresh list on each call: admin and auditor gives [ROLE_ADMIN, ROLE_AUDITOR], admin
     * alone gives [ROLE_ADMIN], and neither gives [ROLE_BASIC]; basic is added only when both
     * flags are false.
     */
    public static List<? extends GrantedAuthority> getGrantedAuths(boolean isAdmin, boolean isAuditor) {
        List<SimpleGrantedAuthority> authorities = new ArrayList<>();
        if(isAdmin) {
            authorities.addAll(authoritiesAdmin);
        }
        if(isAuditor) {
            authorities.addAll(authoritiesAuditor);
        }
        if(!isAdmin && !isAuditor) {
            authorities.addAll(authoritiesBasic);
        }
        return authorities;
    }
    
    public static List<? extends GrantedAuthority> getGrantedAuthsForIndividualReportsUser() {
        return authoritiesIndividualReports;
    }
    
    /**
     * Changes the password after checking the old one
     * @param user
     * @param oldPw
     * @param pw
     * @param hint
     * @return 
     */
    public boolean setPassword(String user, String oldPw, String pw, String hint) {
        // Returns false without saving when the user is unknown or the old password does not
        // match; on success the hint is replaced together with the password.
        Optional<UserPassword> upOpt = getUser(user);
        if(!upOpt.isPresent()) {
            LOG.log(Level.WARNING, "User not found for change pw {0}", user);
            return false;
        }
        UserPassword up = upOpt.get();

        String encold = up.getEncpass();
        // matches checks the raw old password against the stored encoded value, so the old
        // password is never encoded for comparison.
        boolean ok = encoder.matches(oldPw, encold);
        if(!ok) {
            return false;
        }
        String enc = encoder.encode(pw);
        up.setEncpass(enc);
        up.setHint(hint);
       
        repo.save(up);
        return true;
    }
    
    /**
     * No need to know old pw.
     * @param user
     * @param pw
     * @param hint
     * @return 
     */
    public boolean setPasswordFromAdmin(String user,  String pw, String hint) {
        // Same as setPassword without the old-password check; the hint is overwritten as well.
        Optional<UserPassword> upOpt = getUser(user);
        if(!upOpt.isPresent()) {
            LOG.log(Level.WARNING, "User not found for change pw {0}", user);
            return false;
        }
        UserPassword up = upOpt.get();
        String enc = encoder.encode(pw);
        up.setEncpass(enc);
        up.setHint(hint);
      
        repo.save(up);
        return true;
    }
    
    /**
     * @param changerUser - just for logging
     * @param userRole
     * @return 
     */
    public boolean setUserRole(String changerUser, UserRole userRole) {
        // Both flags are overwritten from userRole, so a caller changing only one role must still
        // pass the current value of the other.
        Optional<UserPassword> upOpt = getUser(userRole.getUsername());
        if(!upOpt.isPresent()) {
            LOG.log(Level.WARNING, "User not found for change roles {0}", userRole.getUsername());
            return false;
        }
        UserPassword up = upOpt.get();
        up.setIsAdmin(userRole.isIsAdmin());
        up.setIsAuditor(userRole.isIsAuditor());
        repo.save(up);
        LOG.log(Level.INFO, "{0} edited roles  {1}", new Object[]{changerUser, userRole});
        return true;
    }
    
    public static boolean isAnonymousRole(Collection<? extends GrantedAuthority> auths) {
        // SimpleGrantedAuthority equality compares the role string, so a newly built instance
        // matches one held in the collection.
        return auths.contains(new SimpleGrantedAuthority(ROLE_ANONYMOUS));
    }
    
    public static boolean hasBasicOrAdminRole(Collection<? extends GrantedAuthority> auths) {
       // An auditor-only set, such as the [ROLE_AUDITOR] from getGrantedAuths(false, true),
       // returns false here.
       return auths.contains(new SimpleGrantedAuthority(ROLE_ADMIN)) ||
               auths.contains(new SimpleGrantedAuthority(ROLE_BASIC));
    }
}
