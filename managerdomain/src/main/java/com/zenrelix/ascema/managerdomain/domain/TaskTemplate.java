package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;

import jakarta.persistence.Basic;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Entity
public class TaskTemplate implements Serializable, Comparable<TaskTemplate> {
    private static final long serialVersionUID = 42;
    @Id
    private final String uid;
    @ElementCollection(fetch = FetchType.EAGER)
    private List<String> instanceIds;
    @Lob
    @Basic(fetch = FetchType.EAGER)
    private byte[] command;
    
    private String displayName;
    private final Instant created;
    @Enumerated(EnumType.ORDINAL)
    private final JobPriority priority;
    private final boolean alertAutomatically;
    private BaseCommand.CommandType commandType;
    private String serVersion;
    
    private int lastDurationSeconds;
    private int maxDurationSeconds;
    private String actionIgnorePathsName;
    
    @Transient
    private BaseCommand baseCommmand = null;
    
    protected TaskTemplate() {
        this.alertAutomatically = false;
        this.command = null;
        this.commandType = null;
        this.created = null;
        this.displayName = null;
        this.instanceIds = null;
        this.priority = null;
        this.uid = null;
        this.serVersion = "45";
    }
    
    public TaskTemplate(String uid, Instant created, BaseCommand command,
            String planName, JobPriority priority,  
            boolean alertWhenJobIsDone) {
        this.instanceIds = new CopyOnWriteArrayList<>();
        this.command = CommandSerialiser.toByteArray(command);
        this.displayName = planName.trim();
        this.uid = uid;
        this.priority = priority;
        this.created = created;
        this.alertAutomatically = alertWhenJobIsDone;        
        this.commandType = command.getCommandType();
        this.serVersion = "45";
    }    

    public TaskTemplate(BaseCommand command, 
            String planName, JobPriority priority, 
            boolean alertWhenJobIsDone) {
        this.instanceIds = new CopyOnWriteArrayList<>();
        this.command = CommandSerialiser.toByteArray(command);
        this.displayName = planName.trim();
        this.uid = UUID.randomUUID().toString();
        this.priority = priority;
        this.alertAutomatically = alertWhenJobIsDone;
        this.created = Instant.now();
        this.commandType = command.getCommandType();
        this.serVersion = "45";
    }
    
    public synchronized BaseCommand getBaseCommand() {
        if (baseCommmand == null) {
            baseCommmand = CommandSerialiser.fromByteArray(command);
        }
        return baseCommmand;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Instant getCreated() {
        return created;
    }

    public String getUid() {
        return uid;
    }

    public JobPriority getPriority() {
        return priority;
    }
    
    public List<String> getInstanceIds() {
        return new ArrayList<>(instanceIds);
    }
    
    public void addInstance(String id) {
        instanceIds.add(id);
    }

    public void removeInstance(String id) {
        instanceIds.remove(id);
    }
    
    public boolean isAlertAutomatically() {
        return alertAutomatically;
    }

    public int getLastDurationSeconds() {
        return lastDurationSeconds;
    }

    public void setLastDurationSeconds(int lastDurationSeconds) {
        this.lastDurationSeconds = lastDurationSeconds;
    }

    public int getMaxDurationSeconds() {
        return maxDurationSeconds;
    }

    public void setMaxDurationSeconds(int maxDurationSeconds) {
        this.maxDurationSeconds = maxDurationSeconds;
    }

    public String getActionIgnorePathsName() {
        return actionIgnorePathsName;
    }

    public void setActionIgnorePathsName(String actionIgnorePathsName) {
        this.actionIgnorePathsName = actionIgnorePathsName;
    }

    public BaseCommand.CommandType getCommandType() {
        return commandType;
    }

    public byte[] commandBytesForExport() {
        return command;
    }

    public void replaceCommand(BaseCommand sc) {
        this.command = CommandSerialiser.toByteArray(sc);
        baseCommmand = sc;
    }
    
    @Override
    public int compareTo(TaskTemplate o) {
        return o.getCreated().compareTo(getCreated());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.displayName);
        hash = 79 * hash + Objects.hashCode(this.created);
        hash = 79 * hash + Objects.hashCode(this.uid);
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
        final TaskTemplate other = (TaskTemplate) obj;
        if (!Objects.equals(this.displayName, other.displayName)) {
            return false;
        }
        if (!Objects.equals(this.uid, other.uid)) {
            return false;
        }
        if (!Objects.equals(this.created, other.created)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "JobPlanTemplate{" + "uid=" + uid + ", instanceIds=" + instanceIds + ", displayName=" 
                + displayName + ", created=" + created + ", priority=" + priority + '}';
    }
    
}
