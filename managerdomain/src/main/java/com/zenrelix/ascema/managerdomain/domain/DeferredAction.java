/*
 * Entity that queues an action against a stored search result. It keeps the result's id rather
 * than a reference, along with the verb, the encoded command, the group name, a shortened copy of
 * the file path for display, and the creator. The attempt counter starts at 1 and is the only
 * field with a setter. equals and hashCode cover every field except displayPath, so two actions
 * that differ only in that path are equal.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

// an action on a stored search result, to be performed at its due date
@Entity
public class DeferredAction implements Serializable {

  @Serial
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The search result is held by id only, with no mapped relation to its entity.
   */
  private final Long searchResultStoredId;
  private final Instant dueDate;
  private String createdBy;
  private int attempt;
  private final ActionVerb method;
  // encoded form of the command
  private final String command;
  private final String groupname;
  private final String displayPath;

  /**
   * Persistence constructor. It uses 0 for the result id and empty strings rather than null for
   * the final text fields.
   */
  public DeferredAction() {
    this.searchResultStoredId = 0L;
    this.dueDate = null;
    this.method = null;
    this.attempt = 1;
    this.command = "";
    this.groupname = "";
    this.displayPath = "";
  }

  public DeferredAction(SearchResultStored srs, Instant dueDate, ActionVerb action, String createdBy, String encodedCommand, String groupname) {
    this.searchResultStoredId = srs.getId();
    // Keeps at most the first 2047 characters of the path. For a 3000-character path, Math.min
    // gives 2047; a shorter path is copied whole.
    this.displayPath = srs.getFilePath().substring(0, Math.min(srs.getFilePath().length(), 2047));
    this.dueDate = dueDate;
    this.method = action;
    this.createdBy = createdBy;
    this.attempt = 1;
    this.command = encodedCommand;
    this.groupname = groupname;
  }

  public Long getId() {
    return id;
  }

  public Long getSearchResultStoredId() {
    return searchResultStoredId;
  }

  public Instant getDueDate() {
    return dueDate;
  }

  public ActionVerb getMethod() {
    return method;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public int getAttempt() {
    return attempt;
  }

  public void setAttempt(int attempt) {
    this.attempt = attempt;
  }

  public String getCommand() {
    return command;
  }

  public String getGroupname() {
    return groupname;
  }

  public String getDisplayPath() {
    return displayPath;
  }

  @Override
  public int hashCode() {
    // Combines the same fields as equals, starting at 3 and multiplying by 29 before adding each
    // one. Because id and attempt are included, the hash changes once the id is generated or when
    // setAttempt is called. An instance held in a hash-based set across those changes will not be
    // found again.
    int hash = 3;
    hash = 29 * hash + Objects.hashCode(this.id);
    hash = 29 * hash + Objects.hashCode(this.searchResultStoredId);
    hash = 29 * hash + Objects.hashCode(this.dueDate);
    hash = 29 * hash + Objects.hashCode(this.createdBy);
    hash = 29 * hash + this.attempt;
    hash = 29 * hash + Objects.hashCode(this.method);
    hash = 29 * hash + Objects.hashCode(this.command);
    hash = 29 * hash + Objects.hashCode(this.groupname);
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
    // Compares exact classes, so an instance of any subclass is never equal to a DeferredAction.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final DeferredAction other = (DeferredAction) obj;
    if (this.attempt != other.attempt) {
      return false;
    }
    if (!Objects.equals(this.createdBy, other.createdBy)) {
      return false;
    }
    if (!Objects.equals(this.command, other.command)) {
      return false;
    }
    if (!Objects.equals(this.groupname, other.groupname)) {
      return false;
    }
    if (!Objects.equals(this.id, other.id)) {
      return false;
    }
    if (!Objects.equals(this.searchResultStoredId, other.searchResultStoredId)) {
      return false;
    }
    if (!Objects.equals(this.dueDate, other.dueDate)) {
      return false;
    }
    return this.method == other.method;
  }

  @Override
  public String toString() {
    // Includes displayPath, which equals and hashCode do not use.
    return "DeferredAction{" + "id=" + id + ", searchResultStoredId=" + searchResultStoredId + ", dueDate=" + dueDate + ", createdBy=" + createdBy + ", attempt=" + attempt + ", method=" + method + ", command=" + command + ", groupname=" + groupname + ", displayPath=" + displayPath + '}';
  }

}
