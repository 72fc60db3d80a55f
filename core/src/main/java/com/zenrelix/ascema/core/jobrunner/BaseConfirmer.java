package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Confirms the earlier matches of an item on a platform, from the item's content fetched again.
 */
public abstract class BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(BaseConfirmer.class.getName());

    /**
     * Parses the content and has the callback check each part. An encrypted part is checked by
     * its metadata; an empty item is one whose matches have all gone; a part that cannot be read
     * leaves the matches as they are, unless another part still holds one of them.
     *
     * @param filePath the item's path, which also tells the parser its type
     */
    protected ConfirmResultType runConfirm(String filePath, byte[] content, IConfirmCallback callback,
            ConfirmCommand command) {
        // Null or empty content counts as every match gone.
        if (content == null || content.length == 0) {
            return ConfirmResultType.ALL_OK;
        }
        // The flags are final holders the anonymous callback can set.
        AtomicBoolean ok = new AtomicBoolean(true);
        AtomicBoolean unreadable = new AtomicBoolean(false);
        ParserFactory.buildRecurisveParser().parse(ParserHints.fromJustFilePath(filePath),
                new ByteArrayInputStream(content), new IParserCallback() {

            @Override
            public void callback(ParseResult res) {
                if (!callback.confirm(filePath, res)) {
                    ok.set(false);
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                // A zero-byte part has nothing in it, so it does not count as unreadable.
                if (ex.getReasonType() != UnprocessableReason.ZERO_BYTE) {
                    LOG.log(Level.INFO, "Cannot confirm {0} of {1}: {2}",
                            new Object[]{ex.getPath(), command.getFilePath(), ex.getReasonString()});
                    unreadable.set(true);
                }
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // An encrypted part is checked by its metadata alone, as its text cannot be read.
                if (!callback.confirm(filePath, new ParseResult(ex.getMetadata()))) {
                    ok.set(false);
                }
            }
        });
        // A match still found outweighs an unreadable part, since the matches are known to be
        // there.
        if (!ok.get()) {
            return ConfirmResultType.SOME_FAILED;
        }
        // Without a match found, one unreadable part means the matches are left as they were,
        // rather than resolved.
        return unreadable.get() ? ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED : ConfirmResultType.ALL_OK;
    }
}
