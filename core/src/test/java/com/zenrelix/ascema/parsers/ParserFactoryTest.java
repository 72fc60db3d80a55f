/*
 * Exercises ParserFactory's parsers on files built at run time in a JUnit temporary directory:
 * plain text, a Word document made with POI, zips written with java.util.zip and zip4j, and an
 * agile-encrypted Office file. Most tests pass a path or stream with ParserHints to the recursive
 * parser and gather every callback into a Collected. They then look up each result by its
 * resourceName metadata. Other tests check the simple parser that returns one whole text, how
 * ParsedMetadata flattens multi-valued keys, and how the detector chooses a MimeType from a name
 * and bytes.
 */
package com.zenrelix.ascema.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.tika.metadata.Metadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParserFactoryTest {

    /**
     * The number in TEXT is searched for later to prove that an encrypted zip entry's content
     * never reaches a result.
     */
    private static final String TEXT = "Card 4111 1111 1111 1111 in plain text";
    private static final String OFFICE_TEXT = "Salary review for the board";

    /**
     * JUnit injects a fresh directory for each test, so fixed names such as report.docx can be
     * reused across tests without clashing.
     */
    @TempDir
    Path dir;

    /** Everything the parser reported for one file. */
    private static final class Collected implements IParserCallback {
        final List<ParseResult> results = new ArrayList<>();
        final List<UnprocessableFileException> unprocessable = new ArrayList<>();
        final List<PasswordProtectedWithMetadataException> protectedDocs = new ArrayList<>();

        @Override
        public void callback(ParseResult res) {
            results.add(res);
        }

        @Override
        public void onUnProcessable(UnprocessableFileException ex) {
            unprocessable.add(ex);
        }

        @Override
        public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
            protectedDocs.add(ex);
        }

        /**
         * Finds the first result whose flattened metadata has resourceName equal to name. Entries
         * inside a zip carry their entry path, for example "inner/notes.txt". orElseThrow makes a
         * missing document fail the test with NoSuchElementException instead of a null.
         */
        ParseResult named(String name) {
            return results.stream()
                    .filter(r -> name.equals(r.getMetadata().getMetadataAsMap().get("resourceName")))
                    .findFirst().orElseThrow();
        }
    }

    private Path textFile() throws IOException {
        // The trailing newline is harmless because the tests trim extracted text before comparing
        // it.
        return Files.writeString(dir.resolve("notes.txt"), TEXT + "\n");
    }

    private Path docx() throws IOException {
        Path path = dir.resolve("report.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(path)) {
            doc.createParagraph().createRun().setText(OFFICE_TEXT);
            // The creator and title set here are what the zip test later expects under dc:creator
            // and dc:title.
            doc.getProperties().getCoreProperties().setCreator("Alice Author");
            doc.getProperties().getCoreProperties().setTitle("Quarterly");
            doc.write(os);
        }
        return path;
    }

    /**
     * keepXml is handed to buildRecurisveParser and decides whether results carry XML. The hints
     * hold only the path string.
     */
    private Collected parse(Path path, boolean keepXml) {
        Collected got = new Collected();
        ParserFactory.buildRecurisveParser(keepXml).parse(ParserHints.fromJustFilePath(path.toString()), path, got);
        return got;
    }

    @Test
    void zipOfTextAndOfficeFileGivesEachDocumentsTextAndMetadata() throws IOException {
        Path txt = textFile();
        Path docx = docx();
        Path zip = dir.resolve("bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path p : List.of(txt, docx)) {
                // The "inner/" prefix shows that a result is named by its full entry path, not by
                // its bare file name.
                out.putNextEntry(new ZipEntry("inner/" + p.getFileName()));
                out.write(Files.readAllBytes(p));
                out.closeEntry();
            }
        }

        Collected got = parse(zip, false);

        assertTrue(got.unprocessable.isEmpty());
        assertTrue(got.protectedDocs.isEmpty());
        // one result per embedded document, then the zip itself (its entry names)
        assertEquals(3, got.results.size());
        assertEquals(TEXT, got.named("inner/notes.txt").getText().trim());
        ParseResult office = got.named("inner/report.docx");
        assertEquals(OFFICE_TEXT, office.getText().trim());
        Map<String, String> md = office.getMetadata().getMetadataAsMap();
        assertEquals("Alice Author", md.get("dc:creator"));
        assertEquals("Quarterly", md.get("dc:title"));
        assertTrue(md.get("Content-Type").contains("wordprocessingml"));
        // Tika's bookkeeping is not file metadata
        assertTrue(md.keySet().stream().noneMatch(k -> k.startsWith("X-TIKA:")));
        // With keepXml false the XML is an empty string, not null.
        assertEquals("", office.getXml());
        assertTrue(got.named("bundle.zip").getText().contains("inner/report.docx"));
    }

    @Test
    void xmlIsKeptOnlyWhenAskedFor() throws IOException {
        Path docx = docx();

        // With keepXml true the XHTML holds the run's text wrapped in a p element.
        ParseResult res = parse(docx, true).named("report.docx");

        assertTrue(res.getXml().contains("<p>" + OFFICE_TEXT + "</p>"));
        assertEquals(OFFICE_TEXT, res.getText().trim());
    }

    @Test
    void hintNamesAFileReadFromAStream() throws IOException {
        Path docx = docx();
        Collected got = new Collected();
        try (InputStream in = Files.newInputStream(docx)) {
            // The stream has no name of its own, so the result is named "q1.docx" from the last
            // segment of this Windows-style hint path. This uses the no-argument builder.
            ParserFactory.buildRecurisveParser().parse(ParserHints.fromJustFilePath("C:\\share\\q1.docx"), in, got);
        }

        assertEquals(OFFICE_TEXT, got.named("q1.docx").getText().trim());
    }

    @Test
    void encryptedOfficeFileIsPasswordProtectedWithItsMetadata() throws Exception {
        Path docx = docx();
        Path locked = dir.resolve("locked.docx");
        // Wraps the docx bytes in an agile-encrypted POIFS container. The encryptor's data stream
        // is closed before writeFilesystem so that the encrypted package is in the filesystem when
        // it is written.
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            enc.confirmPassword("secret");
            try (OutputStream os = enc.getDataStream(fs)) {
                Files.copy(docx, os);
            }
            try (OutputStream os = Files.newOutputStream(locked)) {
                fs.writeFilesystem(os);
            }
        }

        Collected got = parse(locked, false);

        // A protected file goes only to onPasswordProtected, never to callback or onUnProcessable.
        assertTrue(got.results.isEmpty());
        assertTrue(got.unprocessable.isEmpty());
        assertEquals(1, got.protectedDocs.size());
        Metadata md = got.protectedDocs.get(0).getMetadata();
        assertEquals("locked.docx", md.get("resourceName"));
        // the agent checks such a file on its metadata alone
        ParseResult metadataOnly = new ParseResult(md);
        assertEquals("", metadataOnly.getText());
        assertEquals("application/x-tika-ooxml-protected", metadataOnly.getMetadata().getMetadataAsMap().get("Content-Type"));

        try (InputStream in = Files.newInputStream(locked)) {
            // The simple parser has no callback, so it reports the protected file by throwing
            // IOException.
            assertThrows(IOException.class, () -> ParserFactory.buildSimpleParser().parse(in, "locked.docx"));
        }
    }

    @Test
    void encryptedZipEntryIsUnprocessableAsEncrypted() throws IOException {
        Path txt = textFile();
        Path zip = dir.resolve("locked.zip");
        // zip4j writes the text file as an AES-encrypted entry.
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        try (ZipFile zf = new ZipFile(zip.toFile(), "secret".toCharArray())) {
            zf.addFile(txt.toFile(), params);
        }

        Collected got = parse(zip, false);

        // No result may contain the card digits from TEXT.
        assertTrue(got.results.stream().noneMatch(r -> r.getText().contains("4111")));
        assertEquals(1, got.unprocessable.size());
        assertEquals(UnprocessableReason.ENCRYPTED, got.unprocessable.get(0).getReasonType());
        assertTrue(got.unprocessable.get(0).getReasonString().contains("encryption"));
    }

    @Test
    void emptyAndMissingFilesAreUnprocessable() throws IOException {
        // A zero-length file.
        Path empty = Files.write(dir.resolve("empty.txt"), new byte[0]);

        Collected got = parse(empty, false);
        assertEquals(UnprocessableReason.ZERO_BYTE, got.unprocessable.get(0).getReasonType());
        // getPath gives back the path string exactly as it was passed in.
        assertEquals(empty.toString(), got.unprocessable.get(0).getPath());

        // A file that does not exist is reported as OTHER and produces no result.
        got = parse(dir.resolve("gone.txt"), false);
        assertEquals(UnprocessableReason.OTHER, got.unprocessable.get(0).getReasonType());
        assertTrue(got.results.isEmpty());
    }

    @Test
    void simpleParserGivesTheWholeTextOfAnUpload() throws IOException {
        Path csv = Files.writeString(dir.resolve("words.csv"), "alpha,beta\ngamma\n", StandardCharsets.UTF_8);
        try (InputStream in = Files.newInputStream(csv)) {
            // trim removes only the final newline; the one between the rows stays.
            assertEquals("alpha,beta\ngamma", ParserFactory.buildSimpleParser().parse(in, "words.csv").trim());
        }
    }

    @Test
    void multipleValuesAreJoinedForTheMatcher() {
        Metadata md = new Metadata();
        md.add("Message-To", "a@example.com");
        md.add("Message-To", "b@example.com");
        md.set("X-TIKA:parse_time_millis", "3");
        // The two Message-To values are expected to be joined with ";", the X-TIKA key to be
        // dropped, and setName to be stored under resourceName.
        ParsedMetadata parsed = new ParsedMetadata(md);
        parsed.setName("mail.eml:stream");

        assertEquals(Map.of("Message-To", "a@example.com;b@example.com", "resourceName", "mail.eml:stream"),
                parsed.getMetadataAsMap());
    }

    @Test
    void detectorTrustsCommonExtensionsAndSniffsTheRest() throws IOException {
        TikaMimeTypeDetector detector = ParserFactory.buildDetector();
        byte[] docx = Files.readAllBytes(docx());

        // The same docx bytes: the upper-case extension still gives ZIP, so extensions are
        // compared ignoring case. A .TXT name gives TEXT, so a known extension wins over the
        // content. With no extension the bytes are sniffed and give ZIP. An unknown extension also
        // falls back to sniffing, which gives TEXT for plain bytes.
        assertEquals(MimeType.ZIP, detector.getType(docx, "REPORT.DOCX"));
        assertEquals(MimeType.TEXT, detector.getType(docx, "notes.TXT"));
        assertEquals(MimeType.ZIP, detector.getType(docx, "report"));
        assertEquals(MimeType.TEXT, detector.getType(TEXT.getBytes(StandardCharsets.UTF_8), "notes.weird"));
    }
}
