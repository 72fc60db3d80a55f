/*
 * Streams export rows as JSON arrays into entries of a zip file, using AES encryption when a
 * password is given. Callers run start, then writeEnties, then end. start opens the zip and a
 * PrintWriter over it. writeEnties opens an entry, writes comma-separated rows between [ and ],
 * and moves to a new entry whenever the row limit is reached. end closes the zip and returns its
 * file. Entries are named filename_N.json, where N comes from count and rises for as long as the
 * writer lives, and first decides whether a comma goes before the next row.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JsonExportWriter implements IExportWriter {
    private PrintWriter printWriter;
    private final ObjectMapper mapper;
    /**
     * True until the current entry's first row is written, and reset on each rollover so every
     * array starts without a leading comma.
     */
    private boolean first = true;
    private String filename;
    private ZipOutputStream zipOut;
    private int count = 0;
    private File zipFile;
    private ZipParameters zipParameters;

    public JsonExportWriter() {
        this.mapper = JsonMapper.builder().addModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).build();
    }
    
    @Override
    public void start(Path folderPath, String filename, String pwd) throws IOException {
        this.filename = filename;
        zipParameters = new ZipParameters();
        Path zipPath = Paths.get(folderPath.toString(), filename + ".zip");
        zipFile = zipPath.toFile();
        FileOutputStream fos = new FileOutputStream(zipFile);

        // A null or empty password gives a plain zip; otherwise the entry parameters ask for AES
        // and the stream is opened with the password.
        if (pwd != null && !pwd.isEmpty()) {
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipOut = new ZipOutputStream(fos, pwd.toCharArray());
        } else {
            zipOut = new ZipOutputStream(fos);
        }
        printWriter = new PrintWriter(zipOut);
    }

    @Override
    public File end() {
        try {
            // Closing the zip stream finishes the archive; a failure is only logged, and the file
            // is still returned.
            zipOut.close();
        } catch (IOException ex) {
            Logger.getLogger(JsonExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return zipFile;
    }

    @Override
    public void writeEnties(Stream<IExportData> stream) {
        createJsonFile();
        // The counter starts at 1 and is incremented before the check, so an entry closes after
        // MAX_ROWS - 1 rows. For example, with MAX_ROWS 3 the first two rows bring it to 2 and
        // then 3, and the entry closes after the second row.
        AtomicInteger rowCount = new AtomicInteger(1);
        stream.forEach(data -> {
            try {
                rowCount.incrementAndGet();
                String val = data.toJson(mapper);
                if (!first) {
                    printWriter.print(",");
                } else {
                    first = false;
                }
                printWriter.println(val);
                if (rowCount.get() >= IExportWriter.MAX_ROWS) {
                    closeJsonFile();
                    createJsonFile();
                    rowCount.set(1);
                    first = true;
                }
            } catch (JsonProcessingException ex) {
                Logger.getLogger(JsonExportWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        // This closes the last entry; if the stream ended right after a rollover, that entry holds
        // only an empty array.
        closeJsonFile();
    }

    private void createJsonFile() {
        try {
            // The name has no folder part, so entries sit at the root of the zip, e.g.
            // export_0.json, export_1.json.
            Path currentFilePath = Paths.get(filename + "_" + count + ".json");
            count++;
            zipParameters.setFileNameInZip(currentFilePath.toString());
            zipOut.putNextEntry(zipParameters);
            printWriter.println("[");
        } catch (IOException ex) {
            Logger.getLogger(CsvExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void closeJsonFile() {
        try {
            printWriter.println("]");
            printWriter.flush();
            zipOut.closeEntry();
        } catch (IOException ex) {
            Logger.getLogger(JsonExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
