/*
 * Builds export archives of results on request. Each public method picks a writer for the format
 * and makes a fresh subfolder of the export folder. It then runs the writer's start, writeEnties
 * and end in that order over a stream from one of three result sources, and returns the finished
 * zip file. The three methods differ only in the stream source and its filters. The export folder
 * is emptied when the component is constructed.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.web.ExportFormat;
import com.zenrelix.ascema.managerdomain.web.UnprocessableDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerservice.controllers.DatabaseSearchController;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.results.UnprocessableResultsManager;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ExportController {
    private static final Logger LOG=Logger.getLogger(ExportController.class.getName());
    @Autowired
    private ResultsManager resultsManager;
    @Autowired
    private DatabaseSearchController dbResults;
    @Autowired
    private UnprocessableResultsManager unprocessableManager;
    /**
     * Root for all export subfolders; it is read once when the component is created.
     */
    private final String exportFolder;
    
    public ExportController(){
        exportFolder=WorkingFolder.getExportFolder();
        try {
            // Removes everything left in the export folder when the component is built; a failure
            // is logged and construction goes on.
            FileUtils.cleanDirectory(new File(exportFolder));
        } catch (IOException ex) {
            Logger.getLogger(ExportController.class.getName()).log(Level.SEVERE,null,ex);
        }
    }

    /**
     * The read-only transaction spans the whole method, so the result stream is read and written
     * out inside it before end is called.
     */
    @Transactional(readOnly = true)
    public File getDbExport(String user,String taskId,ExportFormat format,String pwd,boolean decrypt,boolean showIgnore,int minConfidence) throws IOException{
        Optional<IExportWriter> writerOpt=getWriter(format);
        if(!writerOpt.isPresent()){
            throw new IOException("unrecognised format");
        }
        IExportWriter writer=writerOpt.get();
        // A random UUID subfolder keeps two exports with the same file name, from the same user in
        // the same second, from overwriting each other.
        final String path=exportFolder+ File.separator+ UUID.randomUUID().toString();
        Instant i=Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // Instant.toString gives the ISO-8601 form, and stripping dashes and colons leaves a
        // compact stamp shaped like yyyyMMddTHHmmssZ; truncating to seconds keeps fractions out of
        // it.
        String str=(i.toString()).replace("-", "").replace(":", "");
        String filename="export_"+user+"_"+str;
        File folder=new File(path);
        if(!folder.exists()){
            folder.mkdirs();
        }
        writer.start(folder.toPath(),filename,pwd);
        // try-with-resources closes the stream once writeEnties returns or throws.
        try (Stream<IExportData> stream = dbResults.getExportStream(taskId, decrypt,showIgnore,minConfidence)) {
            writer.writeEnties(stream);
        }
        return writer.end();
    }
    
    @Transactional(readOnly = true)
    public File getExport(String user,DataRequest req,ExportFormat format,String pwd) throws IOException{     
        Optional<IExportWriter> writerOpt=getWriter(format);
        if(!writerOpt.isPresent()){
            throw new IOException("unrecognised format");
        }
        IExportWriter writer=writerOpt.get();
        final String path=exportFolder+ File.separator+ UUID.randomUUID().toString();
        Instant i=Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String str=(i.toString()).replace("-", "").replace(":", "");
        String filename="export_"+user+"_"+str;
        File folder=new File(path);
        if(!folder.exists()){
            folder.mkdirs();
        }
        writer.start(folder.toPath(),filename,pwd);
        // Same flow as getDbExport, with rows from the results manager for the given request.
        try (Stream<IExportData> stream = resultsManager.getExportStream(req)) {
            writer.writeEnties(stream);
        }
        return writer.end();
    }
    
    @Transactional(readOnly = true)
    public File getUnprocessableExport(String user,UnprocessableDataSliceRequest req,ExportFormat format,String pwd) throws IOException{     
        Optional<IExportWriter> writerOpt=getWriter(format);
        if(!writerOpt.isPresent()){
            throw new IOException("unrecognised format");
        }
        IExportWriter writer=writerOpt.get();
        final String path=exportFolder+ File.separator+ UUID.randomUUID().toString();
        Instant i=Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String str=(i.toString()).replace("-", "").replace(":", "");
        String filename="export_"+user+"_"+str;
        File folder=new File(path);
        if(!folder.exists()){
            folder.mkdirs();
        }
        writer.start(folder.toPath(),filename,pwd);
        try (Stream<IExportData> stream = unprocessableManager.getExportStream(req)) {
            writer.writeEnties(stream);
        }
        return writer.end();
    }

    /**
     * Each call returns a new writer because writers keep per-export state such as the open zip
     * stream. An unknown format gives an empty Optional, which callers turn into an IOException.
     */
    private Optional<IExportWriter> getWriter(ExportFormat format){
        IExportWriter writer;
        switch(format){
            case CSV:
                writer=new CsvExportWriter();
                break;
            case EXCEL:
                writer=new ExcelExportWriter();
                break;
            case JSON:
                writer=new JsonExportWriter();
                break;
            default:
                LOG.log(Level.SEVERE, "Unknown export format {0}", format);
                return Optional.empty();
        }  
        return Optional.of(writer);
    }

}
