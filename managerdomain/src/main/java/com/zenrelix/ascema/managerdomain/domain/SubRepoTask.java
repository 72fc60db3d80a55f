/*
 * Persists one sub-repository task, which either searches over a repository or creates a
 * repository from a selection. The command is stored as serialised bytes beside its command type,
 * parent ids, display name and creation time. Each public constructor assigns a random UUID key
 * and the current time and serialises the command at once. Callers then test the kind with
 * isRepoFromSubSearch or isRepoFromSelected, or ask for the typed command. The typed command is
 * deserialised on its first request and cached in a field that is not persisted.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;
import com.zenrelix.ascema.managerdomain.retrieval.CreateSubRepoCommand;
import com.zenrelix.ascema.managerdomain.retrieval.SubSearchCommand;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

@Entity  
public class SubRepoTask implements Serializable {
    private static final long serialVersionUID = 42L;
    
    /**
     * Random UUID string assigned by each public constructor, so two tasks built from identical
     * arguments still get distinct keys.
     */
    @Id
    private final String uid;    
    private final String parentInstanceId;
    private final String parentSubRepoTaskId;
    
    /**
     * Serialised command, fetched together with the row; the typed getters turn it back into a
     * command object.
     */
    @Lob
    @Basic(fetch = FetchType.EAGER)
    private final byte[] command;
    /**
     * Kept beside the bytes so the type checks and getters can tell the command kind without
     * deserialising.
     */
    private final BaseCommand.CommandType commandType; 
    
    private final Instant created;
    private final String displayName;
    private  String serVersion;

    //lazily deserialised from command
    @Transient  
    private BaseCommand baseCommmand = null;

    /**
     * No-argument constructor for JPA. It leaves every final field null, so the type checks on an
     * instance built this way and not filled from a row throw NullPointerException.
     */
    protected SubRepoTask() { 
        this.commandType = null;
        this.created = null;
        this.parentInstanceId = null;
        this.command = null;
        this.displayName = null;
        this.uid = null;
        this.parentSubRepoTaskId = null;
        this.serVersion = "45";
    }
    /**
     * Top-level sub-search task, which stores the empty string as its parent sub-task id, not
     * null.
     */
    public SubRepoTask( String parentInstanceId, SubSearchCommand command, String displayName) {
        this.uid = UUID.randomUUID().toString();
        this.parentInstanceId = parentInstanceId;
        this.commandType = command.getCommandType();
        this.command = CommandSerialiser.toByteArray(command);
        this.created = Instant.now();
        this.displayName = displayName;
        this.parentSubRepoTaskId = "";
        this.serVersion = "45";
    }
    /**
     * Sub-search nested under another sub-task whose id is passed as parentSubId; otherwise the
     * same as the three-argument form.
     */
    public SubRepoTask( String parentInstanceId, String parentSubId, SubSearchCommand command, String displayName) {
        this.uid = UUID.randomUUID().toString();
        this.parentInstanceId = parentInstanceId;
        this.commandType = command.getCommandType();
        this.command = CommandSerialiser.toByteArray(command);
        this.created = Instant.now();
        this.displayName = displayName;
        this.parentSubRepoTaskId = parentSubId;
        this.serVersion = "45";
    }
    /**
     * Top-level create-from-selection task, which also stores the empty string as its parent
     * sub-task id.
     */
    public SubRepoTask(String parentInstanceId, CreateSubRepoCommand command, String displayName) {
        this.uid = UUID.randomUUID().toString();
        this.parentInstanceId = parentInstanceId;
        this.commandType = command.getCommandType();
        this.command = CommandSerialiser.toByteArray(command);
        this.created = Instant.now();
        this.displayName = displayName;
        this.parentSubRepoTaskId = "";
        this.serVersion = "45";
    }
    public SubRepoTask(String parentInstanceId, String parentSubId, CreateSubRepoCommand command, String displayName) {
        this.uid = UUID.randomUUID().toString();
        this.parentInstanceId = parentInstanceId;
        this.commandType = command.getCommandType();
        this.command = CommandSerialiser.toByteArray(command);
        this.created = Instant.now();
        this.displayName = displayName;
        this.parentSubRepoTaskId = parentSubId;
        this.serVersion = "45";
    }

    public String getUid() {
        return uid;
    }

    public String getParentInstanceId() {
        return parentInstanceId;
    }

    public BaseCommand.CommandType getCommandType() {
        return commandType;
    }

    public Instant getCreated() {
        return created;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public boolean isRepoFromSubSearch(){
        return commandType.equals( BaseCommand.CommandType.SEARCH_OVER_REPO);
    }

    public boolean isRepoFromSelected(){
        return commandType.equals( BaseCommand.CommandType.CREATE_REPO_FROM_SELECTED);
    }

    /**
     * Returns the command only for CREATE_REPO_FROM_SELECTED tasks, and every other type gets an
     * empty Optional. The bytes are deserialised on the first call and the cached object is reused
     * after that. The method is synchronised so two threads cannot both deserialise and overwrite
     * the cache.
     */
    public synchronized Optional<CreateSubRepoCommand> getCreateSubRepoCommand(){
        if (commandType.equals(BaseCommand.CommandType.CREATE_REPO_FROM_SELECTED)){
            if (baseCommmand == null){
                baseCommmand = CommandSerialiser.fromByteArray(command);
            }
            return Optional.of( (CreateSubRepoCommand) baseCommmand );
        } else {
            return Optional.empty();
        }
        
    }
        /**
         * Counterpart for SEARCH_OVER_REPO tasks that shares the cache field with the other
         * getter. For a given command type, only one of the two getters can reach the
         * deserialising branch.
         */
        public synchronized Optional<SubSearchCommand>  getSubSearchCommand(){
        if (commandType.equals(BaseCommand.CommandType.SEARCH_OVER_REPO)){
            if (baseCommmand == null){
                baseCommmand = CommandSerialiser.fromByteArray(command);
            }
            return Optional.of( (SubSearchCommand) baseCommmand );
        } else {
            return Optional.empty();
        }    
       
    }
     public String  getParentSubRepoTaskId() {
        return parentSubRepoTaskId;
    }

    /**
     * The cached command appears only after one of the typed getters has run and shows as null
     * before that; the raw bytes and serVersion are left out.
     */
    @Override
    public String toString() {
        return "SubRepoTask{" + "uid=" + uid + ", parentInstanceId=" + parentInstanceId + ", parentSubRepoTaskId=" + parentSubRepoTaskId + ", commandType=" + commandType + ", created=" + created + ", displayName=" + displayName + ", baseCommmand=" + baseCommmand + '}';
    }

    /**
     * Uses the same four fields as equals (uid, the command bytes by content, created and
     * displayName), so equal tasks hash alike. commandType and the parent ids take no part.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.uid);
        hash = 79 * hash + Arrays.hashCode(this.command);
        hash = 79 * hash + Objects.hashCode(this.created);
        hash = 79 * hash + Objects.hashCode(this.displayName);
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
        final SubRepoTask other = (SubRepoTask) obj;
        if (!Objects.equals(this.uid, other.uid)) {
            return false;
        }
        if (!Objects.equals(this.displayName, other.displayName)) {
            return false;
        }
        // Compares the serialised commands byte by byte, not by array identity.
        if (!Arrays.equals(this.command, other.command)) {
            return false;
        }
        if (!Objects.equals(this.created, other.created)) {
            return false;
        }
        return true;
    }

}
