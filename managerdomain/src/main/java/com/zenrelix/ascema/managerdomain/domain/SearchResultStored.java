/*
 * JPA entity for a stored search result. It adds to BaseResultStored a confirm path, a document
 * version, a current-version flag, a top-level alerting email and an actionable id. It is built
 * from an incoming SearchResult, with strings truncated to fixed lengths, or copied from another
 * stored result. Optimistic locking on the version field makes a stale concurrent update fail
 * instead of overwriting. It converts to ActionData and sorts by event date.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import jakarta.persistence.Version;

@Entity
@OptimisticLocking(type = OptimisticLockType.VERSION)
public class SearchResultStored extends BaseResultStored implements Serializable, Comparable<SearchResultStored> {

    private static final long serialVersionUID = 1L;
    /**
     * Ids come one at a time from the shared hibernate_sequence, because allocationSize 1 makes
     * each insert fetch the next value.
     */
    @SequenceGenerator(name = "searchResult_id_sequence", sequenceName = "hibernate_sequence", initialValue = 1, allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "searchResult_id_sequence")
    private Long id;
    private BaseResult.ResultType type = BaseResult.ResultType.SEARCH_RESULT;
    private String confirmPath;
    private String documentVersion;
    private boolean isCurrentVersion;
    private String topLevelAlertingEmail;
    private String actionableId;
    /**
     * Hibernate increments this on each update and checks the old value in the update. Saving a
     * stale copy raises an optimistic lock exception instead of overwriting newer data.
     */
    @Version
    private int version;

    public SearchResultStored() {
        // Starts confirmPath as empty rather than null.
        this.confirmPath = "";
    }

    public SearchResultStored(SearchResult sr) {
        super(sr);
        // StringUtils.truncate keeps at most the given number of characters and returns null for
        // null. For example, a 3000-character path is stored as its first 2048 characters.
        this.confirmPath = StringUtils.truncate(sr.getConfirmPath(), 2048);
        this.documentVersion = StringUtils.truncate(sr.getVersion(), 255);
        this.isCurrentVersion = sr.isIsCurrentVersion();
        this.actionableId = StringUtils.truncate(sr.getActionableId(), 255);
        this.topLevelAlertingEmail = StringUtils.truncate(sr.getTopLevelAlertingEmail(), 2048);
    }

    /**
     * Copies values that are already truncated. Neither id nor version is copied, so persisting
     * the copy gets a fresh sequence id and a new row.
     */
    public SearchResultStored(SearchResultStored sr) {
        super(sr);
        this.confirmPath = sr.getConfirmPath();
        this.documentVersion = sr.getDocumentVersion();
        this.isCurrentVersion = sr.isCurrentVersion;
        this.topLevelAlertingEmail = sr.getTopLevelAlertingEmail();
        this.actionableId = sr.getActionableId();
    }

    public Long getId() {
        return id;
    }

    public BaseResult.ResultType getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public String getConfirmPath() {
        return confirmPath;
    }

    public void setConfirmPath(String confirmPath) {
        this.confirmPath = confirmPath;
    }

    public String getDocumentVersion() {
        return documentVersion;
    }

    public boolean isIsCurrentVersion() {
        return isCurrentVersion;
    }

    public String getTopLevelAlertingEmail() {
        return topLevelAlertingEmail;
    }

    public String getActionableId() {
        return actionableId;
    }

    /**
     * Combines the base class's file path and named area with this entity's confirm path and
     * actionable id.
     */
    public ActionData toActionData() {
        return new ActionData(getFilePath(), confirmPath, actionableId, getNamedArea());
    }

    /**
     * Sorts results in event date order by delegating to the event date's own compareTo.
     */
    @Override
    public int compareTo(SearchResultStored o) {
        return this.getEventDate().compareTo(o.getEventDate());
    }

    @Override
    public String toString() {
        return "SearchResultStored{" + "id=" + id + ", type=" + type + ", confirmPath=" + confirmPath + ", documentVersion=" + documentVersion + ", isCurrentVersion=" + isCurrentVersion + ", topLevelAlertingEmail=" + topLevelAlertingEmail + ", actionableId=" + actionableId + ", version=" + version + super.toString() + '}';
    }

}
