/*
 * Records one event for a matchId, or for all matches: the match being found, retrieved, acted on,
 * having an action undone, or changing status. It is stored as an immutable JPA entity. Callers
 * fill it through the constructor and setters before it is persisted; after that, Hibernate's
 * @Immutable means changes to the entity are not written back. getDisplayString turns a record
 * into one readable line, and records sort by event time.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
public class EventHistory implements Serializable, Comparable<EventHistory>{
    private static final long serialVersionUID = 1L;
    
    public enum EventHistoryType {
        FOUND, RETRIEVED, ACTION, STATUS_CHANGE, UNDO_ACTION
    }
    
    /**
     * Sentinel matchId meaning the event applies to every match; setAllMatches stores it.
     */
    private static final Long ALL = -1L;
    
    @Id @GeneratedValue(strategy=GenerationType.IDENTITY)
    private Integer id;
    /**
     * Fixed at construction, since there is no setter.
     */
    private EventHistoryType type;
    private Long matchId;
    /**
     * status and resultStatusReason hold ordinals of ResultStatus and ResultStatusReason.
     * getDisplayString indexes the enums' value arrays with them, so each must lie between zero
     * and the number of constants minus one.
     */
    private int status;
    private int resultStatusReason;
    /**
     * When non-empty, this text replaces the enum reason in the display string.
     */
    private String customStatusReason;
    private String causedBy;
    private String deviceId;
    private String filePath;
    private String subPath;
    private String taskInstanceId;
    private String taskInstanceName;
    private Instant eventDate;
    private String action;
    
    public EventHistory() {
    }
    
    public EventHistory(EventHistoryType type) {
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    
    public void setAllMatches() {
        this.matchId = ALL;
    }

    public Long getMatchId() {
        return matchId;
    }

    public void setMatchId(Long matchId) {
        this.matchId = matchId;
    }
    
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResultStatusReason() {
        return resultStatusReason;
    }

    public void setResultStatusReason(int resultStatusReason) {
        this.resultStatusReason = resultStatusReason;
    }

    public String getCustomStatusReason() {
        return customStatusReason;
    }

    public void setCustomStatusReason(String customStatusReason) {
        this.customStatusReason = customStatusReason;
    }

    public String getCausedBy() {
        return causedBy;
    }

    public void setCausedBy(String causedBy) {
        this.causedBy = causedBy;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSubPath() {
        return subPath;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(String taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public Instant getEventDate() {
        return eventDate;
    }

    public void setEventDate(Instant eventDate) {
        this.eventDate = eventDate;
    }

    public EventHistoryType getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTaskInstanceName() {
        return taskInstanceName;
    }

    public void setTaskInstanceName(String taskInstanceName) {
        this.taskInstanceName = taskInstanceName;
    }

    /**
     * Starts with the ISO-8601 form of eventDate, so eventDate and type must be non-null.
     * UNDO_ACTION falls to the default branch and yields an empty string, without even the date.
     */
    public String getDisplayString() {
        StringBuilder builder = new StringBuilder(eventDate.toString());
        builder.append(" ");
        switch(type) {
            case FOUND:
                builder.append("Found by task ").append(taskInstanceName);
                builder.append(" Started by ").append(causedBy);
                return builder.toString();
            case RETRIEVED:
                builder.append("Retrieved by task ").append(taskInstanceName);
                builder.append(" Started by ").append(causedBy);
                return builder.toString();
            case ACTION:
                builder.append("Actions: ").append(action);
                builder.append(" Started by ").append(causedBy);
                return builder.toString();
            case STATUS_CHANGE:
                // For example, resultStatusReason 2 shows the toString of the third
                // ResultStatusReason constant, unless customStatusReason is non-empty, in which
                // case that text is shown instead.
                String reason = ResultStatusReason.values()[resultStatusReason].toString();
                if(customStatusReason != null && !customStatusReason.isEmpty()) {
                    reason = customStatusReason;
                }
                // Produces "<date> Status Changed to <status> (<reason> ) Caused by <causedBy>",
                // with the space before the closing parenthesis as written.
                builder.append("Status Changed to ").append(ResultStatus.values()[status].toString())
                        .append(" (").append(reason).append(" )");
                builder.append(" Caused by ").append(causedBy);
                return builder.toString();
            default:
                return "";
        }
        
    }

    /**
     * Orders chronologically by eventDate alone; both dates must be non-null.
     */
    @Override
    public int compareTo(EventHistory o) {
        return eventDate.compareTo(o.eventDate);
    }

    /**
     * Covers every field except id and subPath, the same set that equals compares, so equal events
     * hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + Objects.hashCode(this.matchId);
        hash = 97 * hash + this.status;
        hash = 97 * hash + this.resultStatusReason;
        hash = 97 * hash + Objects.hashCode(this.customStatusReason);
        hash = 97 * hash + Objects.hashCode(this.causedBy);
        hash = 97 * hash + Objects.hashCode(this.deviceId);
        hash = 97 * hash + Objects.hashCode(this.filePath);
        hash = 97 * hash + Objects.hashCode(this.taskInstanceId);
        hash = 97 * hash + Objects.hashCode(this.taskInstanceName);
        hash = 97 * hash + Objects.hashCode(this.eventDate);
        hash = 97 * hash + Objects.hashCode(this.action);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Value equality: two rows with different ids but the same content are equal, and subPath
        // plays no part.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EventHistory other = (EventHistory) obj;
        if (this.status != other.status) {
            return false;
        }
        if (this.resultStatusReason != other.resultStatusReason) {
            return false;
        }
        if (!Objects.equals(this.customStatusReason, other.customStatusReason)) {
            return false;
        }
        if (!Objects.equals(this.causedBy, other.causedBy)) {
            return false;
        }
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.filePath, other.filePath)) {
            return false;
        }
        if (!Objects.equals(this.taskInstanceId, other.taskInstanceId)) {
            return false;
        }
        if (!Objects.equals(this.taskInstanceName, other.taskInstanceName)) {
            return false;
        }
        if (!Objects.equals(this.action, other.action)) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.matchId, other.matchId)) {
            return false;
        }
        if (!Objects.equals(this.eventDate, other.eventDate)) {
            return false;
        }
        return true;
    }
    
    
}
