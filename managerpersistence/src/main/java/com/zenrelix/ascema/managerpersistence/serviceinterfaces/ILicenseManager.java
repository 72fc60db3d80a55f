/*
 * Declares a single check that reports whether a license is present.
 */
package com.zenrelix.ascema.managerpersistence.serviceinterfaces;

public interface ILicenseManager {
    boolean isLicenseExists();
}
