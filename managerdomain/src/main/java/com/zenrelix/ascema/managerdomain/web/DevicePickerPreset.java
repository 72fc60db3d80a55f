/*
 * Picker presets, each carrying a distinct power-of-two bit so that several can be packed into one
 * int of flags. contains tests whether a preset's bit is set in such an int.
 */
package com.zenrelix.ascema.managerdomain.web;

public enum DevicePickerPreset {
    LIST_ALL_DEVICES    (1),
    EP_AND_FS_PICKER    (2),
    ALFRESCO_PICKER     (4),
    O365_PICKER         (8),
    ATLASSIAN_PICKER    (16),
    GOOGLE_PICKER       (32),
    All_DEVICES_PICKER  (64);

    private int value;

    public static class NoDevicePickerPresetException extends Exception {
    private static final long	serialVersionUID	= 42L;}

    /**
     * True only when every bit of the preset's value is set in flags. Example: flags 6 contains
     * EP_AND_FS_PICKER (2) and ALFRESCO_PICKER (4) but not LIST_ALL_DEVICES (1).
     */
    public static boolean contains(DevicePickerPreset preset, int flags) {
        return (flags & preset.value) == preset.value;
    }

    DevicePickerPreset(int val) {
        value = val;
    }
}
