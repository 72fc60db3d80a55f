package com.zenrelix.ascema.core.fileinfo;

import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParsedMetadata;
import com.zenrelix.ascema.parsers.ParserHints;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * The record of one file or cloud item that the agent's caches keep: what is known of the item,
 * and its content parsed into parts. The caches store it in Java serialised form, so subclasses
 * and what they hold must be Serializable. Parts are added while the item is parsed, on the
 * parsing thread; the record is not shared before it is complete.
 */
public abstract class FileInfoBase implements IFileInfo, Serializable {

    /**
     * Changing this makes records already in the caches fail to deserialise.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Content types Tika gives e-mail messages (.eml, and .msg from Outlook).
     */
    private static final Set<String> EMAIL_TYPES = Set.of("message/rfc822", "application/vnd.ms-outlook");

    /**
     * Protected so subclasses can read the path directly.
     */
    protected final String path;
    private final String confirmPath;
    private final String filename;
    private final FileDates fileDates;
    private final long size;
    private final String lastModifiedBy;
    private final String owner;
    private final MimeType mimeType;
    /**
     * Concrete HashSet and ArrayList rather than the interfaces, because those classes are
     * Serializable.
     */
    private final HashSet<FilePermission> permissions;
    private final ArrayList<FileInfoSubPart> subParts = new ArrayList<>();

    /**
     * A file on this device: the path is the file's own, and confirms it.
     */
    protected FileInfoBase(Path path, FileDates fileDates, long size, String lastModifiedBy, String owner,
            MimeType mimeType, Set<FilePermission> permissions) {
        // A root such as "/" has no file name, so its filename is empty. confirmPath is empty
        // because the path itself confirms the file.
        this("", path.toString(), path.getFileName() == null ? "" : path.getFileName().toString(), fileDates,
                size, lastModifiedBy, owner, mimeType, permissions);
    }

    /**
     * An item on a platform.
     *
     * @param confirmPath how the item is found again to confirm it, e.g. its id or API address
     */
    protected FileInfoBase(String confirmPath, String path, String filename, FileDates fileDates, long size,
            String lastModifiedBy, String owner, MimeType mimeType, Set<FilePermission> permissions) {
        // Nulls become empty strings, so these getters never return null. path is kept as given
        // and may be null.
        this.confirmPath = confirmPath == null ? "" : confirmPath;
        this.path = path;
        this.filename = filename == null ? "" : filename;
        this.fileDates = fileDates;
        this.size = size;
        this.lastModifiedBy = lastModifiedBy == null ? "" : lastModifiedBy;
        this.owner = owner == null ? "" : owner;
        this.mimeType = mimeType;
        // The set is copied, so later changes to the caller's set do not reach the record. Null
        // gives an empty set.
        this.permissions = permissions == null ? new HashSet<>() : new HashSet<>(permissions);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getConfirmPath() {
        return confirmPath;
    }

    @Override
    public FileDates getFileDates() {
        return fileDates;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }

    @Override
    public Set<FilePermission> getPermissions() {
        // A read-only view, so callers cannot change the record's permissions.
        return Collections.unmodifiableSet(permissions);
    }

    @Override
    public String getPermissionsAsString() {
        // Sorted so the string is the same whatever the HashSet order, e.g. "a, b" for {b, a}.
        return permissions.stream().map(String::valueOf).sorted().collect(Collectors.joining(", "));
    }

    @Override
    public String getTopLevelEmailAddress() {
        return "";
    }

    @Override
    public List<FileInfoSubPart> getSubParts() {
        // The live list. Callers that change it change the record.
        return subParts;
    }

    @Override
    public boolean hasContent() {
        return !subParts.isEmpty();
    }

    /**
     * An item whose type could not be told (empty, or unreadable) has nothing to parse; of the
     * others, only those whose extension the search looks into are parsed.
     */
    @Override
    public boolean supportedMimeType(ExtensionMatcher extensionMatcher) {
        // An INVALID type is never parsed, even when every extension is searched. The extension is
        // taken from filename, so dots in folder names do not count.
        return mimeType != MimeType.INVALID && extensionMatcher.matches(filename);
    }

    /**
     * Tells the parser the item's path, so its type is told by its real extension.
     */
    public ParserHints getParserHints() {
        return ParserHints.fromJustFilePath(getPath());
    }

    /**
     * Adds a parsed document as a part. Its name is where it is in the file (the path Tika gives
     * embedded documents), or a path the caller named it by (as "C:\a.txt:extra" for an
     * alternate data stream); the file's own text has an empty name.
     *
     * @return the part, or empty when the result holds neither text nor metadata
     */
    public Optional<FileInfoSubPart> addSubPart(ParseResult res) {
        ParsedMetadata md = res.getMetadata();
        // A result with no text and no metadata adds nothing.
        if (res.getText().isEmpty() && md.size() == 0) {
            return Optional.empty();
        }
        FileInfoSubPart part = new FileInfoSubPart(partName(md), res.getText(), res.getXml(), md.getMetadataAsMap());
        String type = md.get(Metadata.CONTENT_TYPE);
        // With no content type the part keeps isEmail false.
        if (type != null) {
            // Parameters and case are dropped, so "Message/RFC822; charset=UTF-8" is checked as
            // "message/rfc822".
            String bare = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            part.setIsEmail(EMAIL_TYPES.contains(bare));
        }
        subParts.add(part);
        return Optional.of(part);
    }

    /**
     * Adds a part that needs no parsing, such as a field of a cloud item.
     *
     * @param name what the text is, e.g. "Description"
     */
    public FileInfoSubPart addSubPart(String name, String text) {
        // Such a part has no XHTML and no metadata.
        FileInfoSubPart part = new FileInfoSubPart(name, text, "", Collections.emptyMap());
        subParts.add(part);
        return part;
    }

    private String partName(ParsedMetadata md) {
        String embedded = md.get(TikaCoreProperties.EMBEDDED_RESOURCE_PATH);
        // An embedded path wins over any resource name.
        if (embedded != null && !embedded.isEmpty()) {
            return embedded;
        }
        // Tika names the document itself by its bare file name; a caller names a part by a path
        String name = md.get(TikaCoreProperties.RESOURCE_NAME_KEY);
        // A name equal to the file name, or one with no separator and no colon, is the file itself
        // and gets the empty name.
        if (name != null && !name.equals(filename)
                && (name.contains("/") || name.contains("\\") || name.contains(":"))) {
            return name;
        }
        return "";
    }
}
