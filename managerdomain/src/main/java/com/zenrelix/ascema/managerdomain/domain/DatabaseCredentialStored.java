/*
 * Entity for a named set of database credentials, keyed by display name. It stores the credentials
 * as a JSON string and records who created it and when. The constructor serializes
 * DatabaseCredentials to JSON, and getCredentials parses it back on each call. Its saved queries
 * live in a separate table joined by credential name and are loaded eagerly with the entity.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

@Entity
public class DatabaseCredentialStored implements Serializable {

  @Serial
  private static final long serialVersionUID = 42L;

  @Id
  private final String displayName;
  private final String jsonCredentials;
  private final String createdBy;
  private final Instant createdDate;

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "DBQueryStored", joinColumns = @JoinColumn(name = "credentialName"))
  private Set<DBQueryStored> queries = new HashSet<>();

  /**
   * Persistence constructor; the final fields get empty strings, and the creation time is null.
   */
  public DatabaseCredentialStored() {
    this.displayName = "";
    this.jsonCredentials = "";
    this.createdBy = "";
    this.createdDate = null;
  }

  public DatabaseCredentialStored(String displayName, DatabaseCredentials credentials, String creator) {
    this.displayName = displayName;
    this.jsonCredentials = credentials.toJSON();
    this.createdBy = creator;
    // The creation time is taken when the object is constructed, not when it is saved.
    this.createdDate = Instant.now();
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public Instant getCreatedDate() {
    return createdDate;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Optional<DatabaseCredentials> getCredentials() {
    // Parses the stored JSON on every call instead of caching the result.
    return Optional.of(DatabaseCredentials.fromJSON(jsonCredentials));
  }

  public String jsonCredentialsString() {
    return jsonCredentials;
  }

  public Set<DBQueryStored> getQueries() {
    return queries;
  }

  /**
   * Replaces the whole query set: the existing collection is cleared in place and refilled, so the
   * same instance stays mapped. An empty input leaves no queries, and a null input throws
   * NullPointerException in the loop after the clear.
   */
  public void setQueries(Set<DBQuery> set) {
    queries.clear();
    for (DBQuery  p : set) {
      queries.add(new DBQueryStored(p));
    }
  }
}
