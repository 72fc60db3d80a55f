/*
 * Writes export rows as xlsx workbooks inside one zip archive, optionally AES-encrypted, with one
 * single-sheet workbook per zip entry. start opens the archive. writeEnties builds a workbook
 * whose header row comes from the first row's field names and adds each row's values as text
 * cells. When the row cap is reached it writes the workbook into its entry and starts another. end
 * closes the archive and returns its file.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelExportWriter implements IExportWriter {
    private SXSSFWorkbook wb;
    private SXSSFSheet sh;
    private String filename;
    private File zipFile;
    private ZipParameters zipParameters;
    private ZipOutputStream zipOut;
    private int count=0;
    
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
    }

    @Override
    public File end() {
        try {
            zipOut.close();
        } catch (IOException ex) {
            Logger.getLogger(ExcelExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return zipFile;
    }

    @Override
    public void writeEnties(Stream<IExportData> str) {
        AtomicBoolean first=new AtomicBoolean(true);
        // Also the sheet row index: row 0 is the header, so data starts at 1. Once rows 1 to 99999
        // are filled the count reaches MAX_ROWS and the workbook, 100000 rows with its header, is
        // finished.
        AtomicInteger rowCount=new AtomicInteger(1); 
        str.forEach(data -> {
            if(first.get()){
                createWorkbook(data); 
                first.set(false);
            }
            SXSSFRow row = sh.createRow(rowCount.getAndIncrement());  
            List<String> vals=data.fieldValues();
            for(int i=0;i<vals.size();i++){
                // Every value is stored as a string cell, so numbers and formulas are not inferred
                // from the text.
                row.createCell(i).setCellValue(vals.get(i));
            }
            if(rowCount.get()>=IExportWriter.MAX_ROWS){
                endWorkbook();
                // The new workbook takes its header from the row that filled the previous one.
                createWorkbook(data);
                rowCount.set(1);
            }
        });
        // no workbook exists when the stream was empty
        if(!first.get()){
            endWorkbook();
        }
    }
    
    private void createWorkbook(IExportData data){
        try {
            Path currentFilePath=Paths.get(filename+"_"+count+".xlsx");
            count++;
            zipParameters.setFileNameInZip(currentFilePath.toString());
            zipOut.putNextEntry(zipParameters);
            // SXSSF keeps at most 10000 rows in memory and flushes older ones to temporary files,
            // so a full sheet does not have to fit in the heap.
            wb = new SXSSFWorkbook(10000); 
            sh = wb.createSheet();  
            SXSSFRow row = sh.createRow(0);  
            List<String> headers=data.fieldNames(); 
            for(int i=0;i<headers.size();i++){
                row.createCell(i).setCellValue(headers.get(i));
            } 
        } catch (IOException ex) {
            Logger.getLogger(ExcelExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void endWorkbook(){
        try {
            // The whole workbook must be written into the open entry before closeEntry ends that
            // entry.
            wb.write(zipOut);
            wb.close();  
            zipOut.closeEntry();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ExcelExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ExcelExportWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
