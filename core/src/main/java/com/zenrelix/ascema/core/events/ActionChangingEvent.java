package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

/**
 * An action is about to change an item, so monitors watching that area can ignore the change
 * the action itself makes.
 */
public class ActionChangingEvent {

    private final String itemId;
    private final NamedArea area;

    /**
     * Neither value is checked. The item id and the area together let a monitor of that area pick
     * out the change this action makes.
     */
    public ActionChangingEvent(String itemId, NamedArea area) {
        this.itemId = itemId;
        this.area = area;
    }

    public String getItemId() {
        return itemId;
    }

    public NamedArea getArea() {
        return area;
    }
}
