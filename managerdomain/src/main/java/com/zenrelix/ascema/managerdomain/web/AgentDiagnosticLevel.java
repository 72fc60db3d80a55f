/*
 * Declares three constants in the order OK, WARNING, CRITICAL, so their ordinals are 0, 1 and 2.
 */
package com.zenrelix.ascema.managerdomain.web;

public enum AgentDiagnosticLevel {
	OK,
	WARNING,
	CRITICAL;
}
