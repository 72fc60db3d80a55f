package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.time.Instant;

/**
 * The matches an agent found in one file or item, with what it knows about the item: where it
 * lies, its dates, who owns it and who may read it.
 */
public class SearchResult extends BaseResultWithPatternMatch implements ISearchResult {

    private static final long serialVersionUID = 1L;

    /**
     * A link that opens the item, for cloud items; may be empty.
     */
    private final String link;
    private final NamedArea namedArea;
    /**
     * When the agent found the matches.
     */
    private final Instant eventDate;
    private final String lastModifiedBy;
    private final FileDates fileDates;
    /**
     * The user the item belongs to, or for items without one another name such as a mailbox.
     */
    private final String userOrOtherName;
    /**
     * The manager's id for a cloud user, set once the manager has mapped the user's email.
     */
    private String userId = "";
    private final String owner;
    private final String permissions;
    /**
     * Like the other fields set after construction, this starts empty rather than null.
     */
    private String quarantinePath = "";
    /**
     * Kept apart from quarantinePath; setting one does not change the other.
     */
    private boolean quarantined = false;
    /**
     * Empty until an action has been run on the item.
     */
    private ActionResult actionResult = ActionResult.createEmptyResult();
    /**
     * How the agent finds the item again to confirm it; empty when the file path does.
     */
    private String confirmPath = "";
    /**
     * The id the actions use for the item, for cloud items.
     */
    private String actionableId = "";
    /**
     * Stays empty for sources that keep no versions.
     */
    private String version = "";
    /**
     * Defaults to true, so results from sources without versions count as current.
     */
    private boolean isCurrentVersion = true;
    private String topLevelAlertingEmail = "";

    /**
     * @param type SEARCH_RESULT for a scheduled search, RT_PROTECT_RESULT for real time
     * protection, RETRIEVAL_RESULT for a retrieval
     */
    public SearchResult(ResultType type,
            Job job,
            String deviceName,
            String filePath,
            String subPath,
            String info,
            String link,
            NamedArea namedArea,
            FileDates fileDates,
            String lastModifiedBy,
            String userOrOtherName,
            String owner,
            String permissions) {
        super(type, job, deviceName, filePath, subPath, info);
        this.link = link;
        this.namedArea = namedArea;
        // Taken when the object is built, not from the file's dates. Java deserialisation restores
        // the stored value without running this constructor.
        this.eventDate = Instant.now();
        this.fileDates = fileDates;
        this.lastModifiedBy = lastModifiedBy;
        this.userOrOtherName = userOrOtherName;
        this.owner = owner;
        this.permissions = permissions;
    }

    public String getLink() {
        return link;
    }

    @Override
    public NamedArea getNamedArea() {
        return namedArea;
    }

    public Instant getEventDate() {
        return eventDate;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @Override
    public FileDates getFileDates() {
        return fileDates;
    }

    @Override
    public String getUserOrOtherName() {
        return userOrOtherName;
    }

    /**
     * Returns the same value as getUserOrOtherName. For an item without a user, this is the other
     * name, such as a mailbox.
     */
    public String getUser() {
        return userOrOtherName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    public String getPermissions() {
        return permissions;
    }

    @Override
    public String getQuarantinePath() {
        return quarantinePath;
    }

    public void setQuarantinePath(String quarantinePath) {
        this.quarantinePath = quarantinePath;
    }

    @Override
    public boolean isQuarantined() {
        return quarantined;
    }

    /**
     * Does not touch quarantinePath. Set both when an item is quarantined.
     */
    public void setQuarantined(boolean quarantined) {
        this.quarantined = quarantined;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }

    public void setActionResult(ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    public String getConfirmPath() {
        return confirmPath;
    }

    public void setConfirmPath(String confirmPath) {
        this.confirmPath = confirmPath;
    }

    public String getActionableId() {
        return actionableId;
    }

    public void setActionableId(String actionableId) {
        this.actionableId = actionableId;
    }

    /**
     * @return the version of the document found, for sources that keep versions
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isIsCurrentVersion() {
        return isCurrentVersion;
    }

    public void setIsCurrentVersion(boolean isCurrentVersion) {
        this.isCurrentVersion = isCurrentVersion;
    }

    /**
     * @return who to alert about the item when it sits under a container with its own contact,
     * e.g. a repository's admins; may be empty
     */
    public String getTopLevelAlertingEmail() {
        return topLevelAlertingEmail;
    }

    public void setTopLevelAlertingEmail(String topLevelAlertingEmail) {
        this.topLevelAlertingEmail = topLevelAlertingEmail;
    }
}
