/*
 * Declares three export formats, CSV, JSON and EXCEL, with ordinals 0, 1 and 2.
 */
package com.zenrelix.ascema.managerdomain.web;

public enum ExportFormat {
    CSV,
    JSON,
    EXCEL;
}
