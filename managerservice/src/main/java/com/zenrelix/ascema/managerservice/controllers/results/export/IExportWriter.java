/*
 * Export writer contract, called as start, writeEnties, then end; MAX_ROWS is where the writers
 * here roll over to a new entry.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;

public interface IExportWriter {
    public static final int MAX_ROWS=100000;
    public void start(Path folderPath,String filename, String pwd) throws IOException;
    public File end();
    public void writeEnties(Stream<IExportData> str);
}
