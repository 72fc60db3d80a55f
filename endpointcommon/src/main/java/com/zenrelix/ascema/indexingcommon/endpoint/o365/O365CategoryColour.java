package com.zenrelix.ascema.indexingcommon.endpoint.o365;

/**
 * The colours an Outlook category can have. The order is Outlook's own: the constant at index i
 * is Outlook's "preset" + i (RED is preset0, DARK_CRANBERRY preset24), and the UI picks a colour
 * by that index, so constants are never reordered.
 */
public enum O365CategoryColour {
    /**
     * Category JSON holds the constant's name, so renaming a constant breaks actions that are
     * already stored.
     */
    RED,
    ORANGE,
    BROWN,
    YELLOW,
    GREEN,
    TEAL,
    OLIVE,
    BLUE,
    PURPLE,
    CRANBERRY,
    STEEL,
    DARK_STEEL,
    GRAY,
    DARK_GRAY,
    BLACK,
    DARK_RED,
    DARK_ORANGE,
    DARK_BROWN,
    DARK_YELLOW,
    DARK_GREEN,
    DARK_TEAL,
    DARK_OLIVE,
    DARK_BLUE,
    DARK_PURPLE,
    DARK_CRANBERRY
}
