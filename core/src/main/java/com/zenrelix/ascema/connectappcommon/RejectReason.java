package com.zenrelix.ascema.connectappcommon;

/**
 * Why the connect app turned a request down. It answers with the reason's ordinal as the whole
 * body, so the order of the constants is part of the protocol.
 */
public enum RejectReason {
    /**
     * BAD_ARGS is 0 and REPLAY is 3. New reasons must go at the end, or the app's answers decode
     * to the wrong reason.
     */
    BAD_ARGS,
    NO_SECRET,
    WRONG_SECRET,
    REPLAY
}
