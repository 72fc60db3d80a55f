/*
 * Finds the on-disk folder of a retrieval task instance, or of one of its sub tasks, and packs a
 * list of files into a zip written to an in-memory byte stream. The zip can optionally be
 * AES-encrypted with a password. The folder lookup reads the instance and template through
 * TaskManager and derives the path with the same FileRepositoryDetails methods SubTaskCreator
 * uses. The zip method names each entry by the file's path relative to a given root.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.managerdomain.domain.SubRepoTask;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Helper class to create zip file
 */
public class ZipHelper {
    private static final Logger LOG = Logger.getLogger(ZipHelper.class.getName());
    
    private final TaskManager taskManager;
    
    /**
     * This class is not a Spring component, so whoever constructs it must supply the TaskManager.
     */
    ZipHelper(TaskManager taskManager) {
        this.taskManager = taskManager;
    }
    
    /**
     * Get repo folder for task instance.
     * @param instanceId
     * @param subSearchId
     * @return 
     */
    Optional<File> getRepoFolder(String instanceId, String subSearchId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
        if (!opt.isPresent()) {
            LOG.log(Level.WARNING, "Failed to get task instance in downloadZip {0}", instanceId);
            return Optional.empty();
        }
        TaskInstance inst = opt.get();
        TaskTemplate template = taskManager.getTemplateFromId(inst.getParentTemplateId());
        if (template == null) {
            LOG.log(Level.WARNING, "Failed to get task template {0}", inst.getParentTemplateId()); 
            return Optional.empty();
        }
        BaseCommand base = inst.getCommand();
        if (!base.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
            LOG.log(Level.WARNING, "Not a retrieval command? {0}", base.getCommandType()); 
            return Optional.empty();
        }
        RetrievalSearchCommand rcom = (RetrievalSearchCommand)base;
        String path;
        //get sub search folder
        if (subSearchId != null && !subSearchId.isEmpty()) {
            // Sub tasks are scanned in list order, and the first one whose uid matches wins.
            for (SubRepoTask task : inst.getsubRepoTasks()) {
                if (task.getUid().equals(subSearchId)) {
                    // The path uses the sub task's display name together with the same three
                    // instance values that SubTaskCreator passed when it created the task.
                    path = FileRepositoryDetails.getFolderPathForSubRepo(rcom.getDataFolder(), template.getDisplayName(), inst.getCreated(), task.getDisplayName());
                    return Optional.of(new File(path));
                }
            }
            LOG.log(Level.WARNING, "Failed to find sub search {0}", subSearchId); 
            return Optional.empty();
        }
        //get instance folder
        path = FileRepositoryDetails.getFolderPathForInstance(rcom.getDataFolder(), template.getDisplayName(), inst.getCreated());
        // The File is returned without checking whether the folder exists.
        return Optional.of(new File(path));
    }
    
    /**
     * Write zip file from list of files.
     * @param out
     * @param root
     * @param files
     * @param pass
     * @param encrypt
     * @throws IOException 
     */
    void zipFileFromListOfFiles(ByteArrayOutputStream out, Path root, List<File> files, 
            String pass, boolean encrypt) throws IOException {
        // Files are copied in 4096-byte chunks. One ZipParameters object is reused for every file,
        // and only its entry name changes.
        byte[] buff = new byte[4096];
        ZipParameters zipParameters = buildZipParameters(encrypt);
        //it is the responsibility of the caller to handle exceptions
        try (ZipOutputStream zos = initializeZipOutputStream(out, encrypt, pass)) {
            // The archive is finished when the stream closes at the end of the try block, so out
            // holds a complete zip only after this method returns.
            for (File fileToAdd : files) {
                // Entry names are file paths relative to root, using the platform separator. For
                // example, root /data/repo and file /data/repo/a/b.txt give entry a/b.txt, while a
                // file outside root gives a name starting with "..".
                Path relativePath = root.relativize(fileToAdd.toPath());
                zipParameters.setFileNameInZip(relativePath.toString());
                // For each file, putNextEntry must come before its bytes are written and
                // closeEntry after them. The entry takes the name set just above.
                zos.putNextEntry(zipParameters);
                try (InputStream inputStream = new FileInputStream(fileToAdd)) {
                    int readLen;
                    while ((readLen = inputStream.read(buff)) != -1) {
                        zos.write(buff, 0, readLen);
                    }
                }
                zos.closeEntry();
            }
        }
    }
    
    /**
     * init zip output stream 
     * @param out
     * @param encrypt
     * @param password
     * @return
     * @throws IOException 
     */
    private ZipOutputStream initializeZipOutputStream(ByteArrayOutputStream out, boolean encrypt, String password) throws IOException {
        if (encrypt) {
            // The password is used only when encrypt is true, and it must then be non-null because
            // toCharArray is called on it.
            return new ZipOutputStream(out, password.toCharArray());
        } else {
            return new ZipOutputStream(out);
        }
    }
    
    /**
     * Build common zip parameters
     * @return 
     */
    private ZipParameters buildZipParameters(boolean encrypt) {
        ZipParameters zipParameters = new ZipParameters();
        // Without encrypt, the parameters keep their defaults and entries are written unencrypted.
        // With encrypt, each entry is AES-encrypted using the stream's password.
        if (encrypt) {
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipParameters.setEncryptFiles(encrypt);
        }
        zipParameters.setIncludeRootFolder(true);
        return zipParameters;
    }
}
