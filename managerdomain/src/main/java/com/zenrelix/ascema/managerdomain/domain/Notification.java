/*
 * Stores a user-facing message with a title, creation instant, NotificationType and read flag.
 * There are two comparisons. equals and hashCode use the message, creation instant, type and read
 * flag. isSameNotification checks only the message and type, so it matches repeats of one message
 * created at other times.
 */
package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

@Entity
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    
    private Instant created;
    
    String title;
            
    @Column(length=2000)
    private String msg;
    
    /**
     * Stored by ordinal, so the order of the NotificationType constants must stay fixed once rows
     * exist.
     */
    @Enumerated(EnumType.ORDINAL)
    private NotificationType type;
    
    private boolean readbyuser = false;
    
    public Notification() {
    }

    public Notification(String msg, NotificationType type) {
        this.created = Instant.now();
        this.msg = msg;
        // Uses up to the first 254 characters of msg as the title, e.g. a 300-character msg gives
        // a 254-character title, while a 20-character one is copied whole. A null msg throws
        // NullPointerException here.
        this.title = msg.substring(0, Math.min(254, msg.length()));
        this.type = type;
    }
    
    public Notification(String title, String msg, NotificationType type) {
        this.created = Instant.now();
        this.msg = msg;
        this.title = title;
        this.type = type;
    }

    public Instant getDate() {
        return created;
    }

    public String getMsg() {
        return msg;
    }

    public NotificationType getType() {
        return type;
    }
    
    public String getTitle() {
        return this.title;
    }

    public boolean isRead() {
        return readbyuser;
    }
    
    public void setRead(boolean read) {
        this.readbyuser = read;
    }

    public Long getId() {
        return id;
    }

    /**
     * Ignores the title, creation instant, id and read flag; only the message text and type decide
     * the result.
     */
    public boolean isSameNotification(Notification obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!this.msg.equals(obj.msg)) {
            return false;
        }

        return this.type == obj.type;
    }
    
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 23 * hash + Objects.hashCode(this.created);
        hash = 23 * hash + Objects.hashCode(this.msg);
        hash = 23 * hash + Objects.hashCode(this.type);
        // The read flag takes part in both equals and hashCode, so after setRead an instance held
        // in a HashSet or used as a HashMap key is no longer found under its old hash.
        hash = 23 * hash + (this.readbyuser ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Notification other = (Notification) obj;
        if (this.readbyuser != other.readbyuser) {
            return false;
        }
        if (!Objects.equals(this.msg, other.msg)) {
            return false;
        }
        if (!Objects.equals(this.created, other.created)) {
            return false;
        }
        return this.type == other.type;
    }
                       
}
