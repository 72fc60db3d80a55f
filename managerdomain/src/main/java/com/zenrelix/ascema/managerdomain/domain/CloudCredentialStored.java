/*
 * Stores the credentials for one named cloud instance as a JPA entity keyed by its display name,
 * keeping the credential type as a DeviceType ordinal and the credentials themselves as JSON. The
 * JSON is parsed anew on each getCredentials call, and getSecureStrings hands back the parsed
 * credentials' secure strings.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Used for storing the credentials of a named cloud instance.
 *
 */
@Entity
public class CloudCredentialStored implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * The display name is the primary key, so two instances saved under the same name refer to one
     * row.
     */
    @Id
    private final String displayName;
    private final int devType;
    private final String jsonCredentials;

    private final String createdBy;
    private final Instant createdDate;

    public CloudCredentialStored() {
        displayName = "";
        devType = 0;
        jsonCredentials = "";
        createdBy = "";
        createdDate = null;
    }

    public CloudCredentialStored(String displayName, CloudCredentials credentials, String creator) {
        this.displayName = displayName;
        // Stored as an ordinal and read back through DeviceType.values(), so reordering DeviceType
        // constants changes how stored rows are read.
        devType = credentials.getType().ordinal();
        jsonCredentials = credentials.toJSON();
        createdBy = creator;
        createdDate = Instant.now();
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

    public DeviceType getDeviceType() {
        return DeviceType.values()[devType];
    }

    public Optional<CloudCredentials> getCredentials() {
        // Optional.of throws a NullPointerException if fromJSON returns null.
        return Optional.of(CloudCredentials.fromJSON(jsonCredentials));
    }

    public String jsonCredentialsString() {
        return jsonCredentials;
    }

    public List<String> getSecureStrings() {
        Optional<CloudCredentials> opt = getCredentials();
        if (opt.isPresent()) {
            return opt.get().toSecureStrings();
        }
        return Collections.emptyList();
    }
}
