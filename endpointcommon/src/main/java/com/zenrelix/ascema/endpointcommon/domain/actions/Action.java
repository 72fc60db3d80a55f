package com.zenrelix.ascema.endpointcommon.domain.actions;

import java.io.Serializable;

/**
 * One action a search applies to what it finds, such as adding a label: its type, the value it
 * acts with (the label, folder, user, category... as the type needs, possibly in a serialised
 * form) and the text users see for it.
 */
public class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final, so the JSON reader can fill the fields after using the private constructor.
     */
    private ActionType type;
    private String value;
    private String displayString;

    /**
     * Needed for JSON reading.
     */
    private Action() {
    }

    public Action(ActionType type, String value, String displayString) {
        this.type = type;
        this.value = value;
        this.displayString = displayString;
    }

    public ActionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * Type and value, e.g. "JSM_LABEL:secret". Agents record performed actions under this text, so
     * it must stay the same for the same action.
     */
    @Override
    public String toString() {
        // Changing this format, or an ActionType name, changes the key under which agents record
        // actions.
        return type + ":" + value;
    }
}
