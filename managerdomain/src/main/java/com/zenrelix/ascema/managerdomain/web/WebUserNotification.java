/*
 * Mutable serializable view of a Notification for the web layer, holding its id, creation time as
 * text, title, message, type and read flag. The mapping constructor copies each of these from the
 * Notification; the no-argument constructor plus setters allow building or changing one field at a
 * time.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;

import java.io.Serializable;

public class WebUserNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null on instances built with the no-argument constructor until setId is
     * called.
     */
    private Long id;
    private String created;
    private String title;
    private String msg;
    private NotificationType type;
    /**
     * Defaults to unread; the mapping constructor replaces it with the notification's own read
     * state.
     */
    private boolean readbyuser = false;

    public WebUserNotification () {

    }

    public WebUserNotification (Notification n) {
        this.id = n.getId ();
        // Stored as the date's toString result, so the text format depends on the date type
        // Notification returns.
        this.created = n.getDate ().toString ();
        this.msg = n.getMsg ();
        this.type = n.getType ();
        this.readbyuser = n.isRead ();
        this.title = n.getTitle ();
    }

    public Long getId () {
        return id;
    }

    public void setId (Long id) {
        this.id = id;
    }

    public String getCreated () {
        return created;
    }

    public void setCreated (String created) {
        this.created = created;
    }

    public String getMsg () {
        return msg;
    }

    public void setMsg (String msg) {
        this.msg = msg;
    }

    public NotificationType getType () {
        return type;
    }

    public void setType (NotificationType type) {
        this.type = type;
    }

    public boolean isReadbyuser () {
        return readbyuser;
    }

    public void setReadbyuser (boolean readbyuser) {
        this.readbyuser = readbyuser;
    }

    public String getTitle () {
        return title;
    }

    public void setTitle (String title) {
        this.title = title;
    }
}
