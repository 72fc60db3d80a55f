/*
 * Stores retrieved file contents under a folder per template and per instance, and keeps a CSV
 * index of what was stored. The constructor builds and creates the instance folder from a root, a
 * template name and an instant. writeFile then stores each distinct content once: a murmur3
 * checksum links repeated content to the first stored copy, and a lower-cased path map renames
 * clashing names to name(1).ext and so on. Both maps hold indexes into the results list, whose
 * wrappers group every result that shares one stored file. setFinished rewrites FILE_DETAILS.csv
 * only if a new file was stored since the last write.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileRepositoryDetails {

    private static final Logger LOG = Logger.getLogger(FileRepositoryDetails.class.getName());

    /**
     * Groups the results that share one stored file: the first entry owns the file, and later ones
     * reuse its stored path. renameCount numbers the renames made against this file's path.
     */
    private static class ResultWrapper {

        final List<RetrievalResult> results;
        int renameCount = 0;

        public ResultWrapper(RetrievalResult result) {
            results = new ArrayList<>();
            results.add(result);
        }

    }

    private static final String CSV_FILE = "FILE_DETAILS.csv";

    private final String instanceFolderPath;

    private String templateFolderPath;
    private final String dataFolder;

    private final HashFunction hf = Hashing.murmur3_128();

    private final List<ResultWrapper> results = new ArrayList<>();
    /**
     * The keys are lower-cased stored paths, so names that differ only in case count as a clash.
     */
    private final Map<String, Integer> filePathToIndex = new HashMap<>();
    /**
     * The keys are the first 64 bits of the content's murmur3 128-bit hash, and equal keys are
     * treated as identical content.
     */
    private final Map<Long, Integer> checksumToIndex = new HashMap<>();

    /**
     * Set only when a new file is written, not when a result is linked to existing content, so a
     * duplicate alone triggers no CSV rewrite.
     */
    private boolean dirty = false;

    static class FileRepositoryDetailsException extends Exception {

        private static final long serialVersionUID = 42L;

        public FileRepositoryDetailsException(String message) {
            super(message);
        }
    }

    /**
     * Throws only when the instance folder is missing and mkdirs fails; an existing folder is
     * reused as it is.
     */
    FileRepositoryDetails(String dataFolder, String templateName, Instant instanceDate) throws FileRepositoryDetailsException {
        this.dataFolder = dataFolder;
        instanceFolderPath = getFolderPathForInstance(dataFolder, templateName, instanceDate);
        //create instancePath if it doesn't exist
        File folder = new File(instanceFolderPath);
        if (!folder.exists()) {
            boolean OK = folder.mkdirs();
            if (!OK) {
                LOG.log(Level.WARNING, "Failed to create folder {0}", instanceFolderPath);
                throw new FileRepositoryDetailsException("Failed to create folder");
            }
        }
    }

    String getInstanceFolderPath() {
        return instanceFolderPath;
    }

    String getTemplateFolderPath() {
        return templateFolderPath;
    }

    /**
     * The instant is formatted in the system time zone, so root data and template T give
     * data/T/yyyy-MM-dd@HH_mm_ss, with underscores in the time part.
     */
    public static String getFolderPathForInstance(String rootFolder, String templateName, Instant instanceDate) {
        DateTimeFormatter formatter
                = DateTimeFormatter.ofPattern("yyyy-MM-dd@HH_mm_ss").withZone(ZoneId.systemDefault());

        String datePart = formatter.format(instanceDate);
        return rootFolder + File.separator + templateName + File.separator + datePart;
    }

    /**
     * Uses the same timestamp folder as getFolderPathForInstance, with the sub-repository name
     * added one level below.
     */
    public static String getFolderPathForSubRepo(String rootFolder, String templateName, Instant instanceDate, String subRepoName) {
        DateTimeFormatter formatter
                = DateTimeFormatter.ofPattern("yyyy-MM-dd@HH_mm_ss").withZone(ZoneId.systemDefault());

        String datePart = formatter.format(instanceDate);
        return rootFolder + File.separator + templateName + File.separator + datePart + File.separator + subRepoName;
    }

    public static String getFolderPathForTemplate(String rootFolder, String templateName) {
        return rootFolder + File.separator + templateName;
    }

    /**
     * Returns false when the source path already lies under the data folder and exists, when the
     * target fails the canonical check, when a folder can't be made, or when the write fails. It
     * returns true when it stores a new file and also when it links the result to content already
     * stored.
     */
    synchronized boolean writeFile(RetrievalResult result) {
        try {
            // A source path that isn't a valid local path throws InvalidPathException, which is
            // ignored, so the result is still stored.
            Path resultFilePath = Paths.get(result.getFilePath());
            if (resultFilePath.getParent() != null
                    && resultFilePath.getParent().toString().startsWith(dataFolder)
                    && resultFilePath.toFile().exists()) {
                return false;
            }
        } catch (InvalidPathException ex) {

        }
        // The checksum is taken before the content is cleared below; every stored or linked result
        // ends with empty content, so the wrappers hold no file bytes.
        long checksum = hf.hashBytes(result.getContent()).asLong();
        String filename = result.getStoredFilename();
        Path path;
        try {
            // Backslash, slash and colon become underscores, so the name can't name a subfolder or
            // a drive; for example a/b:c.txt becomes a_b_c.txt.
            filename = filename.replaceAll("[\\\\/:]", "_");
            path = Paths.get(getFolderForResult(result), filename);
            // Rejects the path when its canonical form differs from its absolute form, ignoring
            // case, as with a name of . or .. or an existing link that resolves elsewhere.
            if (!path.toFile().getCanonicalPath().toLowerCase()
                    .equals(path.toAbsolutePath().toString().toLowerCase())) {
                LOG.warning("Relative path in filename - not resolving to path");
                return false;
            }
        } catch (FileRepositoryDetailsException | IOException ex) {
            Logger.getLogger(FileRepositoryDetails.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        // The content checksum is tested before the name: matching content reuses the first file's
        // stored path, keeps its own cleaned name and joins that wrapper, and nothing is written
        // to disk.
        if (checksumToIndex.containsKey(checksum)) {
            int index = checksumToIndex.get(checksum);
            ResultWrapper fd = results.get(index);
            result.setStoredPath(fd.results.get(0).getStoredPath());
            result.setStoredFilename(filename);
            result.setContent(new byte[]{});
            fd.results.add(result);
            return true;
        }
        // Same lower-cased path but different content, so a free numbered name is chosen instead.
        if (filePathToIndex.containsKey(path.toString().toLowerCase())) {
            //1 - filepaths the same    
            path = generateNewPath(path, filename);
        }
        try {
            // CREATE_NEW fails when a file already exists at the path but is not in the map, for
            // example one left from an earlier instance run; the result is then logged and returns
            // false.
            Files.write(path, result.getContent(), StandardOpenOption.CREATE_NEW);
            result.setStoredPath(path.toString());
            result.setStoredFilename(filename);
            result.setContent(new byte[]{});
            ResultWrapper wrap = new ResultWrapper(result);
            results.add(wrap);

            // The wrapper was just appended, so this finds the last position, and both maps record
            // that index.
            int index = results.indexOf(wrap);
            checksumToIndex.put(checksum, index);
            filePathToIndex.put(path.toString().toLowerCase(), index);
            dirty = true;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    synchronized void setFinished() {
        // Because of dirty, repeated calls with no new files don't rewrite the CSV.
        if (dirty) {
            writeCsv();
            dirty = false;
        }
    }

    /**
     * Email results go to an email subfolder, cloud results to a subfolder named after their area
     * type, and NONE results to the instance folder itself; subfolders are created when first
     * needed.
     */
    private String getFolderForResult(RetrievalResult result) throws FileRepositoryDetailsException {
        if (result.isIsEmail()) {
            return createFolder("email");
        }
        String instanceFolderPath;
        switch (result.getNamedArea().getCloudAreaType()) {
            case NONE:
                instanceFolderPath = this.instanceFolderPath;
                break;
            default:
                instanceFolderPath = createFolder(result.getNamedArea().getCloudAreaType().toString());
        }
        return instanceFolderPath;
    }

    private String createFolder(String subPath) throws FileRepositoryDetailsException {
        String emailFolderPath = instanceFolderPath + File.separator + subPath;
        File folder = new File(emailFolderPath);
        if (!folder.exists()) {
            boolean OK = folder.mkdirs();
            if (!OK) {
                LOG.log(Level.WARNING, "Failed to create folder {0}", emailFolderPath);
                throw new FileRepositoryDetailsException("Failed to create folder " + subPath);
            }
        }
        return emailFolderPath;
    }

    /**
     * Raises the clashing file's renameCount until the lower-cased candidate isn't in the path
     * map, checking only the map and not the disk. Each retry renames the previous candidate:
     * report.pdf gives report(1).pdf, then report(1)(2).pdf if that is taken. Because the count
     * persists, a later clash on report.pdf starts from the next number.
     */
    private Path generateNewPath(Path path, String filename) {
        String newfileName = filename;
        String parent = path.getParent().toString();
        ResultWrapper fd = getDetailsForFilename(path);
        do {
            fd.renameCount++;
            newfileName = rename(newfileName, fd.renameCount);
        } while (getDetailsForFilename(Paths.get(parent, newfileName)) != null);
        return Paths.get(parent, newfileName);
    }

    /**
     * Puts the count before the last dot, or at the end when there is no dot or only a leading
     * one; for example a.b.txt gives a.b(1).txt, .env gives .env(1), and README gives README(1).
     */
    private String rename(String fileName, int count) {
        int extensionPos = fileName.lastIndexOf(".");
        String ext = "";
        String baseName = fileName;
        if (extensionPos > 0) {
            ext = fileName.substring(extensionPos);
            baseName = fileName.substring(0, extensionPos);
        }
        return baseName + "(" + count + ")" + ext;
    }

    private ResultWrapper getDetailsForFilename(Path path) {
        Integer index = filePathToIndex.get(path.toString().toLowerCase());
        if (index == null) {
            return null;
        }
        return results.get(index);
    }

    /**
     * Overwrites the CSV with one row per result, including linked duplicates. Each row has ten
     * fixed columns and then a display-name and surrounding-text pair for each pattern match, so
     * rows can run wider than the eleven header names.
     */
    private void writeCsv() {
        Path path = Paths.get(instanceFolderPath, CSV_FILE);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(path.toString(), false), 1024)) {
            bw.write("Repository Path, Device Name, Device FilePath, SubPath, File Created Date, File Modified Date, User, Info, Named Area, Pattern Match Summary, PatternMatches");
            bw.newLine();

            for (ResultWrapper wrap : results) {
                for (RetrievalResult res : wrap.results) {
                    bw.write(wrapInQuotes(res.getStoredPath()));
                    bw.write(",");
                    bw.write(wrapInQuotes(res.getDeviceName()));
                    bw.write(",");
                    bw.write(wrapInQuotes(res.getFilePath()));
                    bw.write(",");
                    bw.write(wrapInQuotes(res.getSubPath()));
                    bw.write(",");
                    // Created is an Optional and modified may be null; a date that is missing or
                    // can't be formatted as an ISO instant becomes an empty quoted field.
                    FileDates dates = res.getFileDates();
                    if (dates != null) {
                        if (dates.getCreated().isPresent()) {
                            try {
                                String created = DateTimeFormatter.ISO_INSTANT.format(dates.getCreated().get());
                                bw.write(wrapInQuotes(created));
                            } catch (DateTimeException ex) {
                                LOG.warning(ex.getLocalizedMessage());
                                bw.write(wrapInQuotes(""));
                            }
                        } else {
                            bw.write(wrapInQuotes(""));
                        }

                        bw.write(",");
                        if (dates.getModified() != null) {
                            try {
                                String modified = DateTimeFormatter.ISO_INSTANT.format(dates.getModified());

                                bw.write(wrapInQuotes(modified));
                            } catch (DateTimeException ex) {
                                LOG.warning(ex.getLocalizedMessage());
                                bw.write(wrapInQuotes(""));
                            }
                        } else {
                            bw.write(wrapInQuotes(""));
                        }
                    } else {
                        // keep the created and modified columns aligned
                        bw.write(wrapInQuotes(""));
                        bw.write(",");
                        bw.write(wrapInQuotes(""));
                    }

                    bw.write(",");
                    bw.write(res.getUserOrOtherName() == null ? wrapInQuotes("") : wrapInQuotes(res.getUserOrOtherName()));
                    bw.write(",");
                    bw.write(res.getInfo() == null ? wrapInQuotes("") : wrapInQuotes(res.getInfo()));
                    bw.write(",");
                    bw.write(wrapInQuotes(res.getNamedArea().getDisplayName()));
                    bw.write(",");
                    bw.write(wrapInQuotes(PatternMatchResult.getPatternMatchesAsDisplayString(res.getResults())));
                    for (PatternMatchResult pm : res.getResults()) {
                        bw.write(",");
                        bw.write(wrapInQuotes(pm.getDisplayName()));
                        bw.write(",");
                        bw.write(wrapInQuotes(pm.getSurroundingText()));
                    }

                    bw.newLine();
                }
            }
        } catch (IOException ex) {
            // An I/O error is logged and leaves the CSV as far as it got; setFinished still clears
            // dirty afterwards.
            Logger.getLogger(FileRepositoryDetails.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private String wrapInQuotes(String in) {
        // double embedded quotes so the CSV field stays intact
        String value = String.valueOf(in);
        // String.valueOf turns null into the text null, and a"b is written as "a""b".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

}
