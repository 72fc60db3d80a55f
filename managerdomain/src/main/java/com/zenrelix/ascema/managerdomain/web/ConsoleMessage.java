/*
 * A serializable pair of a message number and its text, filled in whole by the two-argument
 * constructor.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/*
* Representation of endpoint response text.
*
*/

public class ConsoleMessage implements Serializable {
private static final long	serialVersionUID	= 1L;

    private long              messageNum;
    private String            message;

    public ConsoleMessage(long messagenum, String message) {
        this.messageNum = messagenum;
        this.message = message;
    }

    /**
     * This form leaves messageNum at 0 and message null. There are no setters, so these values
     * stay unless they are filled by reflection.
     */
    public ConsoleMessage() {}

    public long getMessageNum() {
        return messageNum;
    }

    public String getMessage() {
        return message;
    }
}
