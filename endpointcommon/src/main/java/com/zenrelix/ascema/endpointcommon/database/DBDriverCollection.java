package com.zenrelix.ascema.endpointcommon.database;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The JDBC drivers an agent has, reported as JSON when it registers, so the manager knows which
 * agents can search a database.
 */
public class DBDriverCollection {

    /**
     * Shared by all instances. A Jackson ObjectMapper is thread-safe once configured, and this one
     * is only ever used to read and write.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * One driver: its name for users and the JDBC sub-protocol of the URLs it takes, e.g.
     * "postgresql" for "jdbc:postgresql://host/db".
     */
    public record DBDriver(String displayName, String subProtocol) {
    }

    /**
     * Annotated on the field, so JSON reads and writes the list without a getter or setter.
     */
    @JsonProperty
    private final List<DBDriver> drivers = new ArrayList<>();

    public static DBDriverCollection fromJSON(String json) throws JsonProcessingException {
        return mapper.readValue(json, DBDriverCollection.class);
    }

    public String toJSON() throws JsonProcessingException {
        return mapper.writeValueAsString(this);
    }

    public void addDriver(String displayName, String subProtocol) {
        drivers.add(new DBDriver(displayName, subProtocol));
    }

    /**
     * Kept out of the JSON, so no "driverDisplayNames" property is written.
     */
    @JsonIgnore
    public List<String> getDriverDisplayNames() {
        List<String> ret = new ArrayList<>();
        for (DBDriver d : drivers) {
            ret.add(d.displayName());
        }
        return ret;
    }

    /**
     * True when a driver takes URLs of the given URL's sub-protocol. Only the agent can tell if the
     * driver really accepts the whole URL.
     */
    public boolean mightAcceptURL(String url) {
        for (DBDriver d : drivers) {
            // The trailing colon keeps sub-protocol "postgres" from matching "jdbc:postgresql:..."
            // URLs. A null url throws.
            if (url.startsWith("jdbc:" + d.subProtocol() + ":")) {
                return true;
            }
        }
        return false;
    }
}
