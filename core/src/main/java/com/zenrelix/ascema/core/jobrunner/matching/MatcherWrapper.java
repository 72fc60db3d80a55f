package com.zenrelix.ascema.core.jobrunner.matching;

import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.fileinfo.IFileInfo;
import com.zenrelix.ascema.core.jobrunner.IRetrievalResultCreator;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult.ResultType;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Checks a file's parts against a search's patterns and makes the results to send.
 *
 * <p>Each part is checked on its own, with patterns built afresh for it (patterns keep what they
 * found). File name patterns see the file's name with the file's own text only, so a file is
 * reported once by name, not once per embedded document. A pattern's matches below the least
 * confidence its search asks for are dropped, and a pattern with fewer matches in the whole file
 * than the least number asked for is not reported. Each part with matches gives one result, the
 * matched text encrypted for the manager.
 */
public class MatcherWrapper {

    private static final Logger LOG = Logger.getLogger(MatcherWrapper.class.getName());

    private final Job job;
    private final boolean runSubPartsInParallel;
    /**
     * The search's patterns that can be built, by name.
     */
    private final Map<String, PatternConfig> configs = new HashMap<>();
    private final boolean runClassification;
    private final boolean hasMetadataPatterns;
    private final String deviceName;
    private final MatchingTextEncryptor encryptor;

    /**
     * @param runSubPartsInParallel check the parts of a file on several threads
     */
    public MatcherWrapper(WorkPackage wp, SearchFilterCommon searchCommon, boolean runSubPartsInParallel) {
        this.job = wp.job();
        this.runSubPartsInParallel = runSubPartsInParallel;
        boolean classification = false;
        boolean metadata = false;
        for (PatternConfig pc : searchCommon.getPatterns()) {
            // The pattern is built here only to learn whether it can be built and what kind it is.
            // The checks used for matching are built again for each part.
            Optional<IPatternCheck> pat = PatternFactory.deserialisePattern(pc.getName(), pc.getContextWords());
            if (pat.isPresent()) {
                configs.put(pc.getName(), pc);
                // A single classification pattern is enough to make every file need its XHTML.
                classification |= pat.get().isClassificationPattern();
                metadata |= pat.get().isMetadataPattern();
            } else {
                LOG.log(Level.WARNING, "Pattern {0} cannot be used in this search", pc.getName());
            }
        }
        this.runClassification = classification;
        this.hasMetadataPatterns = metadata;
        this.deviceName = reportedDeviceName();
        // One encryptor, made from the job's device id, is shared by all results this wrapper
        // makes.
        this.encryptor = new MatchingTextEncryptor(job.getDeviceId());
    }

    /**
     * Whether the search has classification patterns, which need the documents' XHTML.
     */
    public boolean isRunClassification() {
        return runClassification;
    }

    public boolean hasMetadataPatterns() {
        return hasMetadataPatterns;
    }

    /**
     * The name results are reported under: the platform's host for a cloud connector, else this
     * machine's name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The results for a file or item: one per part that matched.
     *
     * @param creator makes the result for a retrieval job, with the part's content; null when the
     * search needs no content
     * @param userOrOtherName whom the item belongs to, e.g. an e-mail address; empty for the
     * file's owner
     * @param onlyFilenamePatterns check only the file name patterns, as for a file whose
     * content is not searched
     * @param type the kind of results to make
     */
    public List<SearchResult> getMatches(IRetrievalResultCreator creator, IFileInfo fi, NamedArea area,
            String userOrOtherName, boolean onlyFilenamePatterns, ResultType type) {
        // With no usable pattern nothing is checked, not even the file's name.
        if (configs.isEmpty()) {
            return Collections.emptyList();
        }
        List<FileInfoSubPart> parts = fi.getSubParts();
        // A file with no parts is checked as one empty part, so its name can still match file name
        // patterns. That part's empty name makes it the named part below.
        if (parts.isEmpty()) {
            parts = List.of(new FileInfoSubPart("", "", "", Collections.emptyMap()));
        }
        // The file's name goes to exactly one part: the first one with an empty name, else the
        // first part. This way a name match is reported once.
        FileInfoSubPart named = parts.stream().filter(p -> p.getName().isEmpty()).findFirst().orElse(parts.get(0));

        // A parallel stream is used only when there is more than one part. The list keeps the
        // order of the parts, so found.get(i) belongs to parts.get(i).
        List<List<PatternMatchResult>> found = (runSubPartsInParallel && parts.size() > 1 ? parts.parallelStream() : parts.stream())
                .map(p -> check(p, p == named ? fi.getFilename() : "", onlyFilenamePatterns))
                .collect(Collectors.toList());

        // the least number of matches is counted over the whole file
        Map<String, Integer> counts = new HashMap<>();
        // The counts are taken after the confidence filter, e.g. 2 matches in the body and 1 in an
        // attachment give 3. That meets a minimum of 3 even though no single part has 3.
        found.forEach(list -> list.forEach(pm -> counts.merge(pm.getName(), 1, Integer::sum)));

        List<SearchResult> ret = new ArrayList<>();
        // A null or empty name falls back to the file's owner.
        String user = userOrOtherName == null || userOrOtherName.isEmpty() ? fi.getOwner() : userOrOtherName;
        for (int i = 0; i < parts.size(); i++) {
            List<PatternMatchResult> matches = found.get(i).stream()
                    .filter(pm -> counts.get(pm.getName()) >= minMatches(pm.getName()))
                    .collect(Collectors.toList());
            if (matches.isEmpty()) {
                continue;
            }
            FileInfoSubPart part = parts.get(i);
            // The creator's result is used when it gives one. With no creator, or an empty
            // Optional, a plain result of the asked type is made without content.
            SearchResult sr = creator == null ? null : creator.create(part, part.getName()).orElse(null);
            if (sr == null) {
                sr = newResult(type, fi, part, area, user);
            }
            // Matches are added after the result is made, so the creator's results and plain
            // results get the same encrypted matches.
            sr.addResults(matches, encryptor);
            sr.setConfirmPath(fi.getConfirmPath());
            sr.setTopLevelAlertingEmail(fi.getTopLevelEmailAddress());
            ret.add(sr);
        }
        return ret;
    }

    /**
     * The matches in one part with at least the confidence their pattern asks for.
     */
    private List<PatternMatchResult> check(FileInfoSubPart part, String filename, boolean onlyFilenamePatterns) {
        // Each part gets its own collection, so parts checked in parallel share no pattern state.
        PatternCheckCollection patterns = new PatternCheckCollection(configs.values(), onlyFilenamePatterns);
        // This is a copy, so adding the e-mail's metadata leaves the part's map as it was. On a
        // shared key, the e-mail's value wins.
        Map<String, String> metadata = new TreeMap<>(part.getMetadata());
        part.getEmailParts().ifPresent(email -> metadata.putAll(email.getMetadata()));
        // In name-only mode the text is blank, so content patterns cannot match.
        String text = onlyFilenamePatterns ? "" : part.getText();
        return Matcher.getResult(filename, text, metadata, patterns).stream()
                .filter(pm -> {
                    PatternConfig pc = configs.get(pm.getName());
                    // Matches are kept when the pattern has no config or no confidence set.
                    // Otherwise the comparison is by ordinal, so the confidence values must stay
                    // ordered from least to most.
                    return pc == null || pc.getConfidence() == null
                            || pm.getConfidence().ordinal() >= pc.getConfidence().ordinal();
                })
                .collect(Collectors.toList());
    }

    private int minMatches(String patternName) {
        PatternConfig pc = configs.get(patternName);
        // A minimum below 1, e.g. 0 or a negative number, is treated as 1.
        return pc == null ? 1 : Math.max(1, pc.getMinMatches());
    }

    private SearchResult newResult(ResultType type, IFileInfo fi, FileInfoSubPart part, NamedArea area, String user) {
        // A retrieval job always gets a RetrievalResult, even when the creator gave none.
        if (type == ResultType.RETRIEVAL_RESULT) {
            return new RetrievalResult(job, deviceName, fi.getPath(), part.getName(), part.getInfo(), part.getLink(),
                    area, fi.getFileDates(), fi.getLastModifiedBy(), user, fi.getOwner(), fi.getPermissionsAsString());
        }
        return new SearchResult(type, job, deviceName, fi.getPath(), part.getName(), part.getInfo(), part.getLink(),
                area, fi.getFileDates(), fi.getLastModifiedBy(), user, fi.getOwner(), fi.getPermissionsAsString());
    }

    /**
     * The platform's host for a cloud connector, else this machine's name.
     */
    public static String reportedDeviceName() {
        SettingsFile settings = SettingsFile.getInstance();
        DeviceType type = settings.getDeviceType();
        if (type.isCloud()) {
            Optional<CloudCredentials> creds = settings.getCloudCredentials();
            // A cloud device with no credentials or an empty host falls back to this machine's
            // name.
            if (creds.isPresent() && !creds.get().getHost().isEmpty()) {
                return creds.get().getHost();
            }
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            LOG.log(Level.WARNING, "No host name: {0}", ex.getMessage());
            // Results are then reported under an empty device name.
            return "";
        }
    }
}
