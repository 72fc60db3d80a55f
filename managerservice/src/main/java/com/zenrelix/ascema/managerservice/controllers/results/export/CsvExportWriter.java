/*
 * Writes export rows as CSV into the entries of one zip archive, optionally AES-encrypted, and
 * starts a new numbered entry with a fresh header line whenever the row cap is reached. start
 * opens the archive. writeEnties takes the header names from the first row, then writes each row
 * with leading formula symbols stripped and values escaped. end closes the archive and returns its
 * file.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerservice.rest.DataValidation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.text.StringEscapeUtils;

public class CsvExportWriter implements IExportWriter {
    private PrintWriter printWriter;
    private ZipOutputStream zipOut;
    private ZipParameters zipParameters;
    private String filename;
    private int count=0;
    File zipFile;
    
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
            zipOut.close(); 
        } catch (IOException ex) {
            Logger.getLogger(CsvExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }  
        return zipFile;
    }

    @Override
    public void writeEnties(Stream<IExportData> str) {
        AtomicBoolean first=new AtomicBoolean(true);
        // Starts at 1 and is bumped before each row, so after 99999 rows it hits MAX_ROWS and the
        // entry is closed; the next entry's header comes from the row just written.
        AtomicInteger rowCount=new AtomicInteger(1); 
        str.forEach(data -> {
            if(first.get()){
                createCsv(data);
                first.set(false);
            }
            rowCount.incrementAndGet();
            /*strip leading formula symbols, then escape and flatten line breaks*/
            List<String> vals=data.fieldValues(); 
            ListIterator<String> iter=vals.listIterator();
            while( iter.hasNext() ){
                String s=iter.next();
                // A loop rather than a single check, so stacked leading symbols are all removed.
                while(DataValidation.startsWithCsvInjectionSymbol(s)){ 
                    s=s.substring(1);
                }
                // escapeCsv quotes a value holding a comma, quote or line break, and the replace
                // then turns line breaks into spaces so each record stays on one line: the text a,
                // line break, b becomes a quoted a b.
                final String escaped=StringEscapeUtils.escapeCsv(s).replaceAll("\\R", " "); 
                // set writes back into the list returned by fieldValues, so that list ends up
                // holding the escaped text.
                iter.set(escaped); 
            }
            String val=String.join(",", vals); 
            printWriter.println(val);
            if(rowCount.get()>=IExportWriter.MAX_ROWS){ 
                closeCsv();
                createCsv(data);
                rowCount.set(1);
            }
        });
        // no entry exists when the stream was empty, and zip4j cannot close an entry never opened
        if(!first.get()){
            closeCsv();
        }
    }
    
    private void createCsv(IExportData data){
        try {
            // Entries are named filename_0.csv, filename_1.csv and so on, counted across the whole
            // archive.
            final String currentFilePath=Paths.get(filename+"_"+count+".csv").toString();
            count++;
            zipParameters.setFileNameInZip(currentFilePath);
            zipOut.putNextEntry(zipParameters);
            List<String> headers=data.fieldNames();  
            String head=String.join(",", headers); 
            printWriter.println(head);
        } catch (IOException ex) {
            Logger.getLogger(CsvExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void closeCsv(){
        try{
            // PrintWriter buffers its text, so the flush is needed to get the last rows into this
            // entry before it is closed.
            printWriter.flush();
            zipOut.closeEntry();
        } catch (IOException ex) {
            Logger.getLogger(CsvExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
