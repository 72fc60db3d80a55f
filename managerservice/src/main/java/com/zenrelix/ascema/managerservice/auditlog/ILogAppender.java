/*
 * Receives one finished event string; as a functional interface it can be given as a lambda.
 */
package com.zenrelix.ascema.managerservice.auditlog;

@FunctionalInterface
public interface ILogAppender {
    void log(String logString);
}
