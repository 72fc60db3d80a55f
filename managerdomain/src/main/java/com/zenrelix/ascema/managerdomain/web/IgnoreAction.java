/*
 * Four scopes for an ignore, from one device up to global.
 */
package com.zenrelix.ascema.managerdomain.web;

public enum IgnoreAction {
    ANYWHERE_ON_DEVICE,
    GIVEN_FILE_ON_DEVICE,
    GIVEN_FILE_ANYWHERE,
    GLOBALLY
}
