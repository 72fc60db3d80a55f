package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.IFileInfo;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Optional;

/**
 * A piece of a search that goes through files or items (an iterator over one root, a real time
 * monitor) and decides which to search, by the search's dates, extensions and file name
 * patterns. It is stopped by setting {@link #stop}, which it checks between items.
 */
public abstract class BaseItemChecker implements IStoppable {

    protected final SearchFilterCommon searchCommon;
    protected final ExtensionMatcher extensionMatcher;
    protected final FilenamePatternMatcher filenamePatternMatcher;
    /**
     * Set from another thread and read between items, so it must be volatile.
     */
    protected volatile boolean stop = false;

    protected BaseItemChecker(SearchFilterCommon searchCommon) {
        this.searchCommon = searchCommon;
        this.extensionMatcher = new ExtensionMatcher(searchCommon.isAllFileExtensions(), searchCommon.getExtensions());
        this.filenamePatternMatcher = new FilenamePatternMatcher(searchCommon.getPatterns());
    }

    @Override
    public void stop(StopReason reason, String info) {
        stop = true;
    }

    /**
     * Whether the item's dates are within the search's bounds, each bound a day, inclusive, in
     * this machine's time zone. An item whose creation date is not known passes the creation
     * bounds.
     *
     * @param created may be null
     */
    protected boolean datesOK(Instant modified, Instant created) {
        // modified must not be null, since LocalDate.ofInstant throws on null.
        if (!within(modified, searchCommon.getStartModifyDate(), searchCommon.getEndModifyDate())) {
            return false;
        }
        return created == null || within(created, searchCommon.getStartCreateDate(), searchCommon.getEndCreateDate());
    }

    private static boolean within(Instant when, Optional<LocalDate> start, Optional<LocalDate> end) {
        // The day is taken in this machine's zone. An instant late in the UTC day can fall on the
        // next day on a machine ahead of UTC.
        LocalDate day = LocalDate.ofInstant(when, ZoneId.systemDefault());
        // A missing bound passes. Both bounds are inclusive, so a day equal to start or end is
        // within them.
        return start.map(s -> !day.isBefore(s)).orElse(true) && end.map(e -> !day.isAfter(e)).orElse(true);
    }

    /**
     * Whether only the file name patterns are checked for an item: when it was let in by its
     * name only, or its content is not searched.
     *
     * @param onlyFileNames the item's extension is not searched, but its name matched
     */
    protected boolean justFilenameLogic(IFileInfo fi, boolean onlyFileNames) {
        // Content of a type the extensions do not let in is never searched, only the item's name.
        return onlyFileNames || !fi.supportedMimeType(extensionMatcher);
    }
}
