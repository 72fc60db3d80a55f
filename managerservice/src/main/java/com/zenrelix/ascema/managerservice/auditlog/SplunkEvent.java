/*
 * Builds one audit event as a list of key/value pairs and renders it as a single line of quoted
 * key=value fields. Callers construct it with an event type and then call any mix of the add/set
 * methods. Each of those methods appends pairs to the per-event list in call order, and nothing is
 * replaced, so a key set twice appears twice. toLogString writes the construction-time timestamp,
 * the name field, the per-event pairs, the shared product pairs and finally an id field, then a
 * newline. The private toString helper escapes each pair so that every event stays on one line.
 */
package com.zenrelix.ascema.managerservice.auditlog;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.managercore.BrandingStrings;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * An audit event rendered as quoted key=value pairs for SPLUNK.
 */
public class SplunkEvent implements ILogEvent {

    private static final String NAME = "name";
    private static final String ID = "id";
    private static final Pattern DOUBLE_QUOTE = Pattern.compile("\"");
    private static final Pattern SINGLE_QUOTE = Pattern.compile("'");
    private static final String KVDELIM = "=";
    private static final String PAIRDELIM = " ";
    private static final char QUOTE = '"';

    /**
     * Product-wide pairs, filled once by the static block and shared by all instances; they are
     * appended after the per-event pairs of every event.
     */
    private static final List<ImmutablePair<String, String>> common = new ArrayList<>();

    static {
        common.add(ImmutablePair.of("app", BrandingStrings.PRODUCT_NAME));
        common.add(ImmutablePair.of("vendor_product",
                BrandingStrings.COMPANY_NAME + " "
                + BrandingStrings.PRODUCT_NAME));
    }

    /**
     * One generator shared by all events; getEventId draws from it.
     */
    private static final MonotonicULID ulid = new MonotonicULID();
    /**
     * Per-event pairs in insertion order; duplicates are kept and all written out. Marked
     * transient, so Java serialization skips it.
     */
    transient List<ImmutablePair<String, String>> strings = new ArrayList<>();


    /**
     * Used for file modification times. ISO_LOCAL_DATE_TIME alone has no zone, so formatting an
     * Instant with it would fail; withZone(UTC) supplies one. The output has no offset or Z
     * suffix.
     */
    private final static DateTimeFormatter dateTimeFormatter
            = DateTimeFormatter.ISO_LOCAL_DATE_TIME
            .withZone(ZoneId.from(ZoneOffset.UTC));

    /**
     * Captured when the event is constructed, not when it is rendered; Instant.toString gives
     * ISO-8601 in UTC with a Z suffix.
     */
    private String timestamp_ = Instant.now().toString();

    private final AuditLogEventType eventType;

    public SplunkEvent(AuditLogEventType evType) {
        this.eventType = evType;
    }

    @Override
    public String getEventId() {
        // Calls the shared generator on every invocation and caches nothing, so the id is drawn
        // when toLogString asks for it.
        return ulid.generate();
    }

    @Override
    public String getEventType() {
        return eventType.toString();
    }

    @Override
    public void addDeviceParts(DeviceRegistration dd) {
        // category and dvc_type below both carry the device type's display name.
        strings.add(ImmutablePair.of("dvc", dd.getDeviceDescription()));
        strings.add(ImmutablePair.of("category",
                dd.getDeviceType().getDisplayName()));
        strings.add(ImmutablePair.of("dvc_zone", dd.getManagerName()));

        // Tenant is written only for device types other than ENDPOINT and FILESERVER.
        if (!dd.getDeviceType().equals(DeviceType.ENDPOINT)
                && !dd.getDeviceType().equals(DeviceType.FILESERVER)) {
            strings.add(ImmutablePair.of("dvc_tenant", dd.getCloudHostDisplayName()));
        }
        strings.add(ImmutablePair.of("src_user_email", dd.getUserEmail()));
        strings.add(ImmutablePair.of("dvc_ip", dd.getIpaddress()));
        strings.add(ImmutablePair.of("dvc_type", dd.getDeviceType().getDisplayName()));
        strings.add(ImmutablePair.of("dvc_follow_network", Boolean.toString(dd.isFollowNetworkShares())));
    }

    @Override
    public void setManagerName(String name) {
        // Appends another dvc_zone pair, so after addDeviceParts the event carries two.
        strings.add(ImmutablePair.of("dvc_zone", name));
    }

    @Override
    public void setDevicePrevious(String prev) {
        strings.add(ImmutablePair.of("previous", prev));
    }

    @Override
    public void addFileParts(String path, String object, String host, String area) {
        // host goes under dvc_tenant and area under platform_name; this overload writes no object
        // key.
        strings.add(ImmutablePair.of("dvc_tenant", host));
        strings.add(ImmutablePair.of("object_path", path));

        strings.add(ImmutablePair.of("platform_name", area));

    }

    @Override
    public void addFileParts(String path) {
        try {
            // Splits on the default filesystem's separator. For example, /data/a.txt gives
            // object=a.txt and object_path=/data; a bare a.txt has no parent, so only object is
            // written; a root such as / has neither, so nothing is added.
            Path filepath = Paths.get(path);
            Path filename = filepath.getFileName();
            Path parent = filepath.getParent();

            if (filename != null) {
                strings.add(ImmutablePair.of("object", filename.toString()));
            }
            if (parent != null) {
                strings.add(ImmutablePair.of("object_path", parent.toString()));
            }
        } catch (InvalidPathException ex) {
            // A string the filesystem rejects is written unsplit under both keys.
            strings.add(ImmutablePair.of("object", path));
            strings.add(ImmutablePair.of("object_path", path));
        }
    }

    @Override
    public void addEventReason(boolean ok, String reason) {
        strings.add(ImmutablePair.of("success", Boolean.toString(ok)));
        strings.add(ImmutablePair.of("fail_reason", reason));
    }

    @Override
    public void setTaskName(String name) {
        strings.add(ImmutablePair.of("task_name", name));
    }

    @Override
    public void setActionParts(ActionResult audit) {
        strings.add(ImmutablePair.of("action", Arrays.toString(audit.getActionDisplayStrings())));

        // UNDO unless the result reports a perform. It is joined with the status name, so a failed
        // perform gives PERFORM_FAILED.
        String verb = "UNDO";
        if (audit.isIsPerform()) {
            verb = "PERFORM";
        }
        String actionAndStatus = verb + "_" + audit.getStatus().name();
        strings.add(ImmutablePair.of("action_status", actionAndStatus));

        // fail_reason is added only for FAILED results.
        if (audit.getStatus().equals(ActionResult.ActionResultType.FAILED)) {
            strings.add(ImmutablePair.of("fail_reason", audit.getStatusReason()));
        }
    }

    @Override
    public void addTaskInstanceParts(TaskInstance inst) {
        strings.add(ImmutablePair.of("task_name", inst.getDisplayName()));
        strings.add(ImmutablePair.of("web_user", inst.getCreatedBy()));
    }

    @Override
    public void addResultTopLevel(SearchResultStored sr) {
        strings.add(ImmutablePair.of("last_modified_by", sr.getLastModifiedBy()));
        // Both getFileDates() and its modified value must be non-null, or formatting throws.
        strings.add(ImmutablePair.of("file_last_modified", dateTimeFormatter.format(sr.getFileDates().getModified())));
        strings.add(ImmutablePair.of("sub_part", sr.getSubPath()));
    }

    @Override
    public void addPatternParts(String name, String type) {
        strings.add(ImmutablePair.of("pattern_name", name));
        strings.add(ImmutablePair.of("pattern_type", type));
    }

    @Override
    public void addPatternIgnoreParts(String name, String ignore) {
        strings.add(ImmutablePair.of("pattern_name", name));
        strings.add(ImmutablePair.of("pattern_ignore", ignore));
    }

    @Override
    public void addResultParts(PatternMatchResult pm, DatabaseSearchResult sr) {
        strings.add(ImmutablePair.of("pattern", pm.getDisplayName()));
        strings.add(ImmutablePair.of("confidence", pm.getConfidence().getDisplayName()));
        strings.add(ImmutablePair.of("match", pm.getSurroundingText()));
        // The column is looked up by sr's column index and cast to DBCol for its label, so
        // getColNum must be a valid index into getColumns.
        strings.add(ImmutablePair.of("column", ((DBCol) sr.getColumns().get(sr.getColNum())).label()));
    }

    @Override
    public void addResultParts(BaseMatchStored pm, SearchResultStored sr) {
        // Writes the match's status fields plus the same three file fields as addResultTopLevel,
        // so calling both methods duplicates those keys.
        strings.add(ImmutablePair.of("pattern", pm.getDisplayName()));
        strings.add(ImmutablePair.of("confidence", pm.getConfidence().getDisplayName()));

        strings.add(ImmutablePair.of("match", pm.getSurroundingText()));
        strings.add(ImmutablePair.of("ui_match_id", Long.toString(pm.getId())));

        strings.add(ImmutablePair.of("status", pm.getStatus().toString()));
        strings.add(ImmutablePair.of("reason", pm.getResultStatusReason().toString()));
        strings.add(ImmutablePair.of("customreason", pm.getCustomStatusReason()));
        
        strings.add(ImmutablePair.of("last_modified_by", sr.getLastModifiedBy()));
        strings.add(ImmutablePair.of("file_last_modified", dateTimeFormatter.format(sr.getFileDates().getModified())));
        strings.add(ImmutablePair.of("sub_part", sr.getSubPath()));

    }

    @Override
    public void setAlertedEmail(String email) {
        strings.add(ImmutablePair.of("alerted_by_email", email));
    }

    @Override
    public void addSigniture(String s) {
        strings.add(ImmutablePair.of("signature", s));
    }

    @Override
    public void setFileCreated(String s) {
        strings.add(ImmutablePair.of("file_created", s));
    }

    @Override
    public void setArea(String s) {
        strings.add(ImmutablePair.of("src_named_area", s));
    }

    @Override
    public void setFileVersion(boolean b) {
        strings.add(ImmutablePair.of("is_current_version", Boolean.toString(b)));
    }

    @Override
    public void setUsers(String webUser, String srcUser) {
        strings.add(ImmutablePair.of("web_user", webUser));
        strings.add(ImmutablePair.of("src_user", srcUser));
    }

    @Override
    public void setStatusReasons(ResultStatus status, ResultStatusReason reason, String customReason) {
        strings.add(ImmutablePair.of("status", status.toString()));
        strings.add(ImmutablePair.of("reason", reason.toString()));
        strings.add(ImmutablePair.of("customreason", customReason));
    }

    @Override
    public void setRetrievalParts(RetrievalResult sr) {
        strings.add(ImmutablePair.of("repo_path", sr.getStoredPath()));
        strings.add(ImmutablePair.of("repo_filename", sr.getStoredFilename()));
    }

    @Override
    public void setClassificationName(String name) {
        strings.add(ImmutablePair.of("classification_name", name));
    }

    @Override
    public void setQuery(String webUser, String query) {
        strings.add(ImmutablePair.of("query", query));
        strings.add(ImmutablePair.of("web_user", webUser));
    }

    public String getTimestamp_() {
        return this.timestamp_;
    }

    @Override
    public String toLogString() {

        String timestamp = getTimestamp_();

        // Result shape: timestamp, "name=TYPE", each "key='value'" pair, app and vendor_product,
        // then "id=..." and a newline, all separated by single spaces.
        StringBuilder out = new StringBuilder(timestamp);
        out.append(PAIRDELIM);

        // The name and id values are appended directly, without the quoting and escaping that
        // toString applies to the other pairs.
        out.append(QUOTE).append(NAME).append(KVDELIM).append(getEventType()).append(QUOTE).append(PAIRDELIM);

        for (ImmutablePair<String, String> p : this.strings) {
            out.append(toString(p)).append(PAIRDELIM);
        }

        // Shared pairs come after the event pairs, so app and vendor_product always sit just
        // before id.
        for (ImmutablePair<String, String> p : common) {
            out.append(toString(p)).append(PAIRDELIM);
        }

        // The id is produced at render time, so rendering the same event twice calls the generator
        // twice.
        out.append(QUOTE).append(ID).append(KVDELIM).append(getEventId()).append(QUOTE).append("\n");

        return out.toString();
    }

    private String toString(ImmutablePair<String, String> i) {
        StringBuilder output = new StringBuilder();
        String key = i.left;
        String value = i.right;

        // A null key drops the pair, but the caller still appends a space, so the line gets an
        // extra gap.
        if (key == null) {
            return "";
        }
        if (value == null) {
            // A null value gives "key=" with no single quotes, while an empty string gives
            // "key=''".
            return QUOTE + key + KVDELIM + QUOTE;
        }

        // Double quotes are backslash-escaped in both key and value; single quotes only in the
        // value, because the value alone is wrapped in single quotes. Example: it's becomes
        // "k='it\'s'". Line breaks are written as \r and \n, so an event stays on one line.
        key = key.replace("\r", "\\r").replace("\n", "\\n");
        value = value.replace("\r", "\\r").replace("\n", "\\n");
        // In a regex replacement string, \\ stands for one literal backslash, so each " becomes
        // \".
        key = DOUBLE_QUOTE.matcher(key).replaceAll("\\\\\"");
        value = DOUBLE_QUOTE.matcher(value).replaceAll("\\\\\"");
        // The same replacement rule turns each ' in the value into \'.
        value = SINGLE_QUOTE.matcher(value).replaceAll("\\\\'");

        output.append(QUOTE).append(key).append(KVDELIM).append('\'').append(value).append('\'').append(QUOTE);

        return output.toString();
    }

}
