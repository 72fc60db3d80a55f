/*
 * Lists the severity kinds of a Notification, which stores them by ordinal.
 */
package com.zenrelix.ascema.managerdomain.domain;

public enum NotificationType {

    INFO, WARNING, ERROR, SUCCESS    
    
}
