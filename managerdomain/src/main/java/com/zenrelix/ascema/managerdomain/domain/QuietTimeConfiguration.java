/*
 * Keeps one quiet-time entry per day of the week and answers whether a given day and time, or the
 * current local time, falls inside quiet time. It also converts itself to and from an encrypted
 * JSON string. The no-arg constructor fills all seven days with NONE entries, put replaces one
 * day's entry, and isInQuietTime reads the entry for the requested day. JSON goes through one
 * shared mapper that reads fields directly, and GeneralStringEncryption is applied to the text in
 * both directions.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public class QuietTimeConfiguration implements Serializable {
    private static final long serialVersionUID = 42L;
    /**
     * Field visibility ANY lets Jackson write and read the private days map without getters, and
     * allowing final fields as mutators lets it fill the final map during deserialization.
     */
    private static final ObjectMapper mapper = JsonMapper.builder().changeDefaultVisibility(vc -> vc.withFieldVisibility(JsonAutoDetect.Visibility.ANY)).enable(tools.jackson.databind.MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS).build();
    private final Map<DayOfWeek, QuietTime> days = new HashMap<>();

    public static QuietTimeConfiguration getAllUnsetConfiguration() {
        return new QuietTimeConfiguration();
    }

    public QuietTimeConfiguration() {
        for (DayOfWeek d : DayOfWeek.values())
            days.put(d, QuietTime.createNone(d));
    }

    /**
     * Null or empty input gives an empty Optional, not an all-NONE configuration. Other input is
     * decrypted first and then parsed, and a parse failure propagates to the caller.
     */
    public static Optional<QuietTimeConfiguration> fromJSON(String encjson) throws JsonProcessingException {
        if (encjson == null || encjson.isEmpty())
            return Optional.empty();
        return Optional.of(mapper.readValue(GeneralStringEncryption.dec(encjson), QuietTimeConfiguration.class));
    }

    public String toJSON() {
        return GeneralStringEncryption.enc(mapper.writeValueAsString(this));
    }

    /**
     * The map key comes from the entry itself, so this replaces whatever entry that day already
     * had.
     */
    public void put(QuietTime qt) {
        days.put(qt.getDayOfWeek(), qt);
    }

    public QuietTime get(DayOfWeek dw) {
        return days.get(dw);
    }

    @JsonIgnore
    public boolean isInQuietTimeNow() {
        LocalDateTime now = LocalDateTime.now();
        var day = now.getDayOfWeek();
        var time = now.toLocalTime();
        return isInQuietTime(day, time);
    }

    @JsonIgnore
    public boolean isInQuietTime(DayOfWeek day, LocalTime now) {
        if (!days.containsKey(day))
            return false;
        QuietTime qt = days.get(day);
        switch (qt.getQtType()) {
            case ALL_DAY:
                return true;
            case NONE:
                return false;
            case TIME:
                // An end before the start means the window wraps past midnight. For example, with
                // start 22:00 and end 06:00, 23:00 is after the start and 05:00 is before the end,
                // so both are quiet. Both bounds are exclusive, so exactly 22:00 is not quiet.
                if (qt.getEnd().isBefore(qt.getStart()))
                    return now.isAfter(qt.getStart()) || now.isBefore(qt.getEnd());
                return now.isAfter(qt.getStart()) && now.isBefore(qt.getEnd());
        }
        // Returns false for any type other than the three cases handled above.
        return false;
    }

    @Override
    public String toString() {
        return "QuietTimeConfiguration{" + "days=" + days + '}';
    }

}
