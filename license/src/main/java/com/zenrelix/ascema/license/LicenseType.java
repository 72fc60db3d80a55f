/*
 * License kinds stored under TYPE by constant name and parsed back with Enum.valueOf.
 */
package com.zenrelix.ascema.license;

public enum LicenseType {
    DEV,
    RELEASE
}
