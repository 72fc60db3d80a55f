package com.zenrelix.ascema.endpointcommon.messages;

/**
 * The manager's answer to an agent message that waits for one (pre-register, register, ping,
 * get email). It carries either a string or a boolean.
 */
public class ServerReplyMessage {

    private String stringResponse = "";
    private boolean booleanResponse;
    /**
     * Always written, so a reply read back keeps the sender's value; JSON without this field reads
     * as true.
     */
    private boolean invalidTokenResponse;

    /**
     * A reply with no answer in it. It reads as an invalid-token response, so a caller that gets
     * it instead of a real reply treats the request as failed. JSON reading starts from here and
     * fills in the real values.
     */
    public ServerReplyMessage() {
        this.invalidTokenResponse = true;
    }

    /**
     * A null response replaces the empty-string default with null.
     */
    public ServerReplyMessage(String response) {
        this.stringResponse = response;
    }

    /**
     * invalidTokenResponse stays false here, as it does with the string constructor.
     */
    public ServerReplyMessage(boolean response) {
        this.booleanResponse = response;
    }

    public String getStringResponse() {
        return stringResponse;
    }

    public boolean isBooleanResponse() {
        return booleanResponse;
    }

    public boolean isInvalidTokenResponse() {
        return invalidTokenResponse;
    }
}
