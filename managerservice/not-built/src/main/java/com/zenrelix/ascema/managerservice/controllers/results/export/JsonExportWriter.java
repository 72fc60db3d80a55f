/*
 * Streams export rows as JSON arrays into the entries of one zip archive, split into parts so no
 * entry grows past the row cap. Call start first to open the archive, which is AES-encrypted when
 * the password is non-empty. writeEnties then opens the first entry, writes each row's JSON with
 * commas between, and moves to a new numbered entry at the cap. end closes the archive and returns
 * its file. printWriter wraps zipOut, so text goes into whichever entry is open.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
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

public class JsonExportWriter implements IExportWriter {
    private PrintWriter printWriter;
    private final ObjectMapper mapper;
    /**
     * True until the current entry has its first element, so a comma goes before every element but
     * the first; it is set back to true on each rollover.
     */
    private boolean first=true;
    private String filename;
    private ZipOutputStream zipOut;
    /**
     * Suffix of the next entry name, so parts are named filename_0.json, filename_1.json and so
     * on.
     */
    private int count=0;
    private File zipFile;
    private ZipParameters zipParameters;
    
    public JsonExportWriter(){
        mapper=JsonMapper.builder().addModule(new JavaTimeModule()).build();
    }
    
    @Override
    public void start(Path folderPath, String filename, String pwd) throws IOException {
        this.filename = filename; 
        zipParameters = new ZipParameters();
        Path zipPath=Paths.get(folderPath.toString(),filename+".zip");
        zipFile=zipPath.toFile();
        FileOutputStream fos = new FileOutputStream(zipFile);
        if(pwd!=null&&!pwd.isEmpty()){
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipOut = new ZipOutputStream(fos, pwd.toCharArray());
        }else{
            zipOut = new ZipOutputStream(fos);
        }        
        printWriter=new PrintWriter(zipOut);
    }

    @Override
    public File end() {
        try {
            // Closing the zip stream finishes the archive; a failure is only logged and the file
            // is still returned.
            zipOut.close();
        } catch (IOException ex) {
            Logger.getLogger(JsonExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return zipFile;
    }

    @Override
    public void writeEnties(Stream<IExportData> str) {
        createJsonFile();
        // An AtomicInteger because the lambda cannot reassign a local. It starts at 1 and counts
        // up before each write, so it reaches MAX_ROWS after 99999 rows and each entry holds that
        // many.
        AtomicInteger rowCount=new AtomicInteger(1); 
        str.forEach(data -> {
            try {
                rowCount.incrementAndGet();
                String val;
                val=data.toJson(mapper);
                if(!first){
                    printWriter.print(",");
                }else{
                    first=false;
                }
                printWriter.println(val);  
                if(rowCount.get()>=IExportWriter.MAX_ROWS){
                    closeJsonFile();
                    createJsonFile();
                    rowCount.set(1);
                    first=true;
                }
            } catch (JsonProcessingException ex) {
                Logger.getLogger(JsonExportWriter.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        // Writes the closing bracket of the last entry; with an empty stream that entry is just an
        // empty array.
        closeJsonFile(); 
    }
    
    private void createJsonFile(){
        try {
            Path currentFilePath=Paths.get(filename+"_"+count+".json");
            count++;  
            zipParameters.setFileNameInZip(currentFilePath.toString());
            zipOut.putNextEntry(zipParameters);
            printWriter.println("[");
        } catch (IOException ex) {
            Logger.getLogger(CsvExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void closeJsonFile(){
        try {
            printWriter.println("]");
            printWriter.flush();
            zipOut.closeEntry();
        } catch (IOException ex) {
            Logger.getLogger(JsonExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
