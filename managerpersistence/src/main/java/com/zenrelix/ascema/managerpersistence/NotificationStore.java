/*
 * Keeps per-user notifications on the user records in IUserRepository and keeps them in step with
 * events on the shared MessageBus. The bean subscribes to the bus after construction and
 * unsubscribes before destruction. Each NotificationEvent that arrives in between goes to all
 * admins, to one named user, or to both, through addNotification. That method drops duplicates,
 * saves the user and posts a UserNotificationChangeEvent. Before a license notification is given
 * to an admin, every notification whose title is a license title is stripped from that admin.
 * Users are always looked up by their name lowercased.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.UserPassword;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.UserNotificationChangeEvent;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationStore {
    private static final Logger LOG = Logger.getLogger(NotificationStore.class.getName());    
    
    public static final String TITLE_EXPIRED_INSTALLED = "Expired License installed";
    public static final String TITLE_INSTALLED = "License installed";
    public static final String TITLE_NO_LICENSE = "You do not have a licence";
    public static final String TITLE_EXPIRED = "License Expired";
    public static final String TITLE_EXPIRING_SOON = "License expiring soon";

    /**
     * These are the exact titles that mark a notification as license-related;
     * deleteAllExistingLicenseMessages removes only notifications whose title is in this set, so a
     * license message under any other title is kept.
     */
    private static final Set<String> LICENSE_TITLES = new HashSet<>();
    static {
        LICENSE_TITLES.add(TITLE_EXPIRED_INSTALLED);
        LICENSE_TITLES.add(TITLE_INSTALLED);
        LICENSE_TITLES.add(TITLE_NO_LICENSE);
        LICENSE_TITLES.add(TITLE_EXPIRED);
        LICENSE_TITLES.add(TITLE_EXPIRING_SOON);
    }
    
    @Autowired
    private IUserRepository repo;

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // Registering after injection means no handler can run before repo is set.
        MessageBus.getBus().register(this);
        
    }
    
    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }
    
    
    /**
     * A new Notification to send to the associated user and/or
     * to all admins; either way it is stored in the DB
     * 
     * @param ev 
     */
    @Subscribe
    public void handleUserNotificationChange(NotificationEvent ev){
        // The admin branch and the user branch are independent, so one event can reach both. If
        // the named user is also an admin and isSameNotification matches the copy just added, the
        // second addNotification skips it instead of storing it twice.
        if ( ev.isNotifyAdmins()){
            if ( ev.isIsLicenseMessage()){
                //need to clear all license messages
                addLicenseNotificationToAdmins(ev.getNotification());
            } else {
                addNotificationToAdmins(ev.getNotification());
                
            }
        }
        if ( ev.hasUser()){
            addNotification(ev.getUsername(), ev.getNotification());
        }
        
    }

    /**
     * Returns false only when the user is missing; it returns true both when the notification is
     * added and when an equal one already exists, so callers cannot tell those two apart from the
     * result.
     */
    public boolean addNotification(String user, Notification n) {
        Optional<UserPassword> upOpt = getUser(user);
        if ( !upOpt.isPresent()){
            LOG.log(Level.WARNING,"User not found for notifications {0}", user);
            return false;
        }
        
        UserPassword up = upOpt.get();
        //check if a similar notification exists
        for ( Notification exiting : up.getNotifications()){
            if ( exiting.isSameNotification(n)){
                //skip adding
                LOG.log(Level.FINE,"not adding existing notification {0}", n.getMsg());
                return true;
            }
        }
        
        
        // The save and the change event happen only on a real addition, so a repeated delivery
        // causes no repository write and no event.
        up.addNotifications(n);
        repo.save(up);
        MessageBus.getBus().post(new UserNotificationChangeEvent(user));
        return true;
        
    }


    /**
     * For each admin, license notifications are cleared and saved first and the new one is added
     * after, so the duplicate check in addNotification cannot be satisfied by an older license
     * message. Admins are passed by display name, which getUser lowercases and uses as the
     * repository id.
     */
    boolean addLicenseNotificationToAdmins(Notification n) {
        for ( UserPassword up: repo.findByIsAdminTrue()){
            //remove old license messages before adding the new one
            deleteAllExistingLicenseMessages(up);
            addNotification(up.getDisplayName(),n);
        }
        return true;
    }

    /**
     * cycles through the user's existing notifications and removes the license messages
     * @param up 
     */
    private void deleteAllExistingLicenseMessages(UserPassword up) {
        List<Notification> notifications = up.getNotifications();
        // An explicit iterator allows removal while walking the list; removing inside a for-each
        // loop would throw ConcurrentModificationException. The list is set back and saved even
        // when nothing was removed.
        ListIterator<Notification> iter=notifications.listIterator();
        while( iter.hasNext()){
            Notification n = iter.next();
            if ( LICENSE_TITLES.contains(n.getTitle())) {
                iter.remove();
            }
        }
        up.setNotifications(notifications);
        repo.save(up);
    }

    public boolean addNotificationToAdmins(Notification n) {
        for ( UserPassword up: repo.findByIsAdminTrue()){
            addNotification(up.getDisplayName(),n);
        }
        
       return true;
    }

    public Optional<List<Notification>> getAllNotifications(String user) {
        Optional<UserPassword> upOpt = getUser(user);
        if ( !upOpt.isPresent()){
            LOG.log(Level.WARNING,"User not found for notifications {0}", user);
            return Optional.empty();
        }
        
        UserPassword up = upOpt.get();
        return Optional.of(up.getNotifications());
    }
    
    /**
     * Long.valueOf throws NumberFormatException for a non-numeric id. Only the first match is
     * marked and saved, and no change event is posted; false means the user or the id was not
     * found.
     */
    public boolean markNotificationasread(String user, String notificationid){
        Optional<UserPassword> upOpt = getUser(user);
        if ( !upOpt.isPresent()){
            LOG.log(Level.WARNING,"User not found for notifications {0}", user);
            return false;
        }
        
        UserPassword up = upOpt.get();
        
        List<Notification> notifications = up.getNotifications();
        for (Notification n : notifications){
            if ( n.getId().equals(Long.valueOf(notificationid))){
                n.setRead(true);
                repo.save(up);
                return true;
            }
        }
         return false;   
    }
    
    public boolean deleteNotification(String user, String notificationid){
        Optional<UserPassword> upOpt = getUser(user);
        if ( !upOpt.isPresent()){
            LOG.log(Level.WARNING,"User not found for notifications {0}", user);
            return false;
        }
        
        UserPassword up = upOpt.get();
        
        // The user is saved and the change event posted even when removeNotification reports that
        // nothing was removed; that call's result is what is returned.
        boolean ret= up.removeNotification(Long.valueOf(notificationid));
        repo.save(up);
        MessageBus.getBus().post(new UserNotificationChangeEvent(user));

        return ret;
    }
    public boolean deleteAllNotifications(String user){
        Optional<UserPassword> upOpt = getUser(user);
        if ( !upOpt.isPresent()){
            LOG.log(Level.WARNING,"User not found for notifications {0}", user);
            return false;
        }
        
        UserPassword up = upOpt.get();
        
        up.removeAllNotifications();
        repo.save(up);
        MessageBus.getBus().post(new UserNotificationChangeEvent(user));
        
        return true;
    }
    
    private Optional<UserPassword> getUser(String username){
        // Every lookup lowercases the name, so "Alice" and "alice" reach the same record; a null
        // name throws NullPointerException here.
        return repo.findById(username.toLowerCase());
    }
}
