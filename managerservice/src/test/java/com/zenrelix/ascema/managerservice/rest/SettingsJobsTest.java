/*
 * Drives the administration settings endpoints of the running manager over HTTP, mostly as round
 * trips: set a value with a form or multipart POST, read it back, and where the value affects
 * other tests, save it first and restore it in a finally block, then assert the restore. Several
 * tests stand up loopback sockets to play a mail or log server that is unreachable or listening.
 * Other checks cover audit log output on disk and on a socket, database backup listing and
 * deletion, and the refusal of calls made without a token.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerservice.ManagerTestBase;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Administration jobs (/api/admin/settings) through the running manager.
 */
class SettingsJobsTest extends ManagerTestBase {

    /**
     * Base path that every endpoint in this class is appended to.
     */
    static final String S = "/api/admin/settings";

    static HttpResponse<String> multipart(String path, String token, String field, String fileName, String content)
            throws Exception {
        // System.nanoTime makes the boundary unlikely to occur inside content. The body has one
        // part whose file bytes are the content string itself, framed by CRLF lines and closed by
        // the boundary followed by two dashes.
        String boundary = "----settingsjobs" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary
                + "--\r\n";
        // The boundary is repeated in the Content-Type header, which is how the server finds the
        // part delimiters.
        return send("POST", path, token, "multipart/form-data; boundary=" + boundary, body);
    }

    private static String smtp(int port) {
        // SMTP settings JSON pointing at loopback with SSL and STARTTLS both off, so a connection
        // attempt stays on this machine.
        return "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"protocol\":\"smtp\",\"useSSL\":false,"
                + "\"useStartSSL\":false,\"user\":\"mailer\",\"pwd\":\"pw\",\"fromEmail\":\"from@example.org\","
                + "\"ccEmail\":\"cc@example.org\"}";
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the OS pick a free ephemeral port on loopback. The try-with-resources closes
        // the socket before the number is returned, so nothing in this test listens there
        // afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    void setsPolicyTextWithoutScriptAndPolicyUrl() throws Exception {
        String t = adminToken();
        // The script element is stripped on save while the b tag survives, as the GET below shows.
        // That GET passes a null token, so policy text is readable without logging in.
        assertEquals(200, postForm(S + "/policytext", t, Map.of("policytext", "Be <b>careful</b><script>x()</script>")).statusCode());
        assertEquals("Be <b>careful</b>", get(S + "/policytext", null).body());
        // The status of this POST is not checked. Only the value read back is compared.
        postForm(S + "/policyurl", t, Map.of("policyurl", "https://example.org/policy"));
        assertEquals("https://example.org/policy", get(S + "/policyurl", null).body());
    }

    @Test
    void setsCompanyNameAndLogo() throws Exception {
        String t = adminToken();
        assertEquals("true", postForm(S + "/companyname", t, Map.of("name", "Settings Jobs Ltd")).body());
        assertEquals("Settings Jobs Ltd", get(S + "/companyname", null).body());
        // The logo is served back byte for byte; after unsetlogo, reading it answers 404 instead
        // of an empty body.
        assertEquals("true", multipart(S + "/uploadlogo", t, "file", "logo.png", "LOGO-BYTES").body());
        assertEquals("LOGO-BYTES", get(S + "/logo", null).body());
        assertEquals("true", postForm(S + "/unsetlogo", t, Map.of()).body());
        assertEquals(404, get(S + "/logo", null).statusCode());
    }

    @Test
    void setsUiHostPortAndProtocol() throws Exception {
        String t = adminToken();
        // agents are told these addresses, so the manager's own are put back for the other tests
        String host = get(S + "/uihost", t).body();
        String prot = get(S + "/uiprot", t).body();
        String proxyPort = get(S + "/proxyuiport", t).body();
        try {
            assertEquals("true", postForm(S + "/uihost", t, Map.of("host", "dd.example.org")).body());
            assertEquals("dd.example.org", get(S + "/uihost", t).body());
            assertEquals("true", postForm(S + "/uiprot", t, Map.of("prot", "https")).body());
            assertEquals("https", get(S + "/uiprot", t).body());
            postForm(S + "/proxyuiport", t, Map.of("port", "8443"));
            assertEquals("8443", get(S + "/proxyuiport", t).body());
            // uiPort comes from the test base and is the port the manager is actually serving on.
            assertEquals(String.valueOf(uiPort), get(S + "/uiport", t).body());
            // the port is stored for the next start; the running manager keeps its port
            assertEquals("true", postForm(S + "/uiport", t, Map.of("port", "18080")).body());
            assertEquals("18080", get(S + "/uiport", t).body());
        } finally {
            postForm(S + "/uihost", t, Map.of("host", host));
            postForm(S + "/uiprot", t, Map.of("prot", prot));
            postForm(S + "/proxyuiport", t, Map.of("port", proxyPort));
            // The UI port is restored too, even though the running manager ignores the stored
            // value until it starts again.
            postForm(S + "/uiport", t, Map.of("port", String.valueOf(uiPort)));
        }
        // Checks that the restore in finally took effect, so later tests see the original host and
        // port.
        assertEquals(host, get(S + "/uihost", t).body());
        assertEquals(String.valueOf(uiPort), get(S + "/uiport", t).body());
    }

    @Test
    void setsSmtpAndKeepsThePasswordHidden() throws Exception {
        String t = adminToken();
        assertEquals("true", postForm(S + "/smtp", t, Map.of("settings", smtp(2525))).body());
        String got = get(S + "/smtp", t).body();
        assertTrue(got.contains("\"host\":\"127.0.0.1\"") && got.contains("\"port\":2525"), got);
        assertTrue(got.contains("\"user\":\"mailer\"") && got.contains("\"ccEmail\":\"cc@example.org\""), got);
        // On reading, the stored password is replaced with a fixed placeholder, while the other
        // fields come back as posted.
        assertTrue(got.contains("\"pwd\":\"##DUMMY##\""), got);
    }

    @Test
    void smtpTestReportsAServerThatIsNotThere() throws Exception {
        int port = closedPort();
        // The test passes the SMTP settings with the request instead of saving them first. The
        // answer is a message text, not a status code.
        String got = postForm(S + "/smtptest", adminToken(), Map.of("settings", smtp(port), "to", "to@example.org")).body();
        // The error message must name the refused port, so the test knows the manager tried the
        // address it was given.
        assertTrue(got.contains("Couldn't connect to host") && got.contains(String.valueOf(port)), got);
    }

    @Test
    void setsAlertConfigurationAndSubjects() throws Exception {
        String t = adminToken();
        // The alert configuration as it was, posted back verbatim in finally and then compared for
        // exact equality.
        String before = get(S + "/alertconfig", t).body();
        try {
            assertEquals("true", postForm(S + "/alertconfig", t, Map.of("settings",
                    "{\"alertByEmail\":true,\"alertByPopup\":false,\"alertByGmail\":false,\"repeatAlerts\":true}")).body());
            String got = get(S + "/alertconfig", t).body();
            assertTrue(got.contains("\"alertByEmail\":true") && got.contains("\"alertByPopup\":false"), got);
        } finally {
            postForm(S + "/alertconfig", t, Map.of("settings", before));
        }
        assertEquals(before, get(S + "/alertconfig", t).body());
        // The subject and address settings that follow are not restored, because no other test
        // here reads them.
        postForm(S + "/defaultalertsubject", t, Map.of("alert_subject", "Found it"));
        assertEquals("Found it", get(S + "/defaultalertsubject", t).body());
        postForm(S + "/o365alertfrom", t, Map.of("from", "o365@example.org"));
        assertEquals("o365@example.org", get(S + "/o365alertfrom", t).body());
        postForm(S + "/o365alertcc", t, Map.of("cc", "o365cc@example.org"));
        assertEquals("o365cc@example.org", get(S + "/o365alertcc", t).body());
        postForm(S + "/googlealertcc", t, Map.of("cc", "gcc@example.org"));
        assertEquals("gcc@example.org", get(S + "/googlealertcc", t).body());
    }

    @Test
    void setsAuditFormatByOrdinal() throws Exception {
        String t = adminToken();
        // The format is posted and answered as an ordinal string. Values 1 and 0 round-trip.
        assertEquals("true", postForm(S + "/auditformat", t, Map.of("format", "1")).body());
        assertEquals("1", get(S + "/auditformat", t).body());
        assertEquals("true", postForm(S + "/auditformat", t, Map.of("format", "0")).body());
        assertEquals("0", get(S + "/auditformat", t).body());
        // A name instead of a number gives 500, and the stored format stays 0, as the next line
        // confirms.
        assertEquals(500, postForm(S + "/auditformat", t, Map.of("format", "ECS")).statusCode());
        assertEquals("0", get(S + "/auditformat", t).body());
    }

    @Test
    void writesTheAuditLogInTheWorkingFolder() throws Exception {
        String t = adminToken();
        UnifiedTemplateJobsTest.add(t, "auditFileJob");
        String got = get(S + "/auditlog", t).body();
        // The audit log should hold both the startup entry and the task just created, which shows
        // entries are appended as they happen.
        assertTrue(got.contains("SERVICE_START") && got.contains("task_name='auditFileJob'"), got);
        // The first audit file lives under the working folder's auditlog directory; the test reads
        // it straight from disk.
        Path file = Path.of(WorkingFolder.getWorkingFolder(), "auditlog", "auditlog0.txt");
        assertTrue(Files.readString(file).contains("task_name='auditFileJob'"));
    }

    @Test
    void sendsAuditLinesToTheSplunkHostAndPortSet() throws Exception {
        String t = adminToken();
        // Backlog 5 on an ephemeral loopback port stands in as the log receiver. The 20-second
        // SO_TIMEOUT bounds the accept below, so a manager that never connects fails the test
        // instead of hanging it.
        try (ServerSocket splunk = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            splunk.setSoTimeout(20000);
            assertEquals("true", postForm(S + "/splunklocation", t,
                    Map.of("host", "127.0.0.1", "port", String.valueOf(splunk.getLocalPort()), "ssl", "false")).body());
            assertEquals("127.0.0.1", get(S + "/splunkhost", t).body());
            assertEquals(String.valueOf(splunk.getLocalPort()), get(S + "/splunkport", t).body());
            assertEquals("false", get(S + "/splunkssl", t).body());
            // Forwarding is enabled only after host, port and SSL are stored, so the first
            // connection goes to this socket.
            assertEquals("true", postForm(S + "/splunkenabled", t, Map.of("enabled", "true")).body());
            try {
                assertEquals("true", get(S + "/splunkenabled", t).body());
                // Creating a template emits a TASK_CREATE audit line, which should be forwarded to
                // the socket.
                UnifiedTemplateJobsTest.add(t, "splunkJob");
                try (Socket in = splunk.accept(); InputStream is = in.getInputStream()) {
                    // A 10-second read timeout per read stops the loop if the manager connects but
                    // sends nothing.
                    in.setSoTimeout(10000);
                    StringBuilder got = new StringBuilder();
                    byte[] buf = new byte[4096];
                    // Chunks are appended until the task marker shows up or the stream ends (read
                    // returning -1). Lines before the marker, such as other audit events, are kept
                    // in got.
                    while (!got.toString().contains("task_name='splunkJob'")) {
                        int n = is.read(buf);
                        if (n < 0) {
                            break;
                        }
                        got.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    }
                    assertTrue(got.toString().contains("\"name=TASK_CREATE\""), got.toString());
                    assertTrue(got.toString().contains("task_name='splunkJob'"), got.toString());
                }
            } finally {
                // Forwarding is switched off in finally, before the server socket closes, so later
                // audit events are not sent to a dead port.
                postForm(S + "/splunkenabled", t, Map.of("enabled", "false"));
            }
        }
        assertEquals("false", get(S + "/splunkenabled", t).body());
    }

    @Test
    void setsLdapConfiguration() throws Exception {
        String t = adminToken();
        // LDAP stays disabled and the primary URL points at loopback port 1, so storing this
        // configuration contacts no directory.
        String config = "{\"enabled\":false,\"domainPrimary\":\"Corp.Example\",\"domainSecondary\":\"\","
                + "\"urlPrimary\":\"ldap://127.0.0.1:1\",\"urlSecondary\":\"\",\"userDnPattern\":\"uid={0}\","
                + "\"groupAttribute\":\"memberOf\",\"auditGroups\":[\"auditors\"],\"adminGroups\":[\"admins\"],"
                + "\"basicGroups\":[\"users\"],\"createLocalUsersDisabled\":false,\"allowSelfSigned\":false,"
                + "\"ldapEnabledForIndividualReports\":false,\"ignoreLdapFailuresForIndividualReports\":true}";
        String before = get(S + "/ldapconfig", t).body();
        try {
            HttpResponse<String> r = postForm(S + "/ldapconfig", t, Map.of("config", config));
            assertEquals(200, r.statusCode(), r.body());
            String got = get(S + "/ldapconfig", t).body();
            assertTrue(got.contains("\"enabled\":false"), got);
            assertTrue(got.contains("\"urlPrimary\":\"ldap://127.0.0.1:1\""), got);
            assertTrue(got.contains("\"adminGroups\":[\"admins\"]"), got);
            // This endpoint answers without a token and reflects ldapEnabledForIndividualReports
            // from the stored configuration.
            assertEquals("false", get(S + "/ldapindividualreports", null).body());
        } finally {
            postForm(S + "/ldapconfig", t, Map.of("config", before));
        }
        assertEquals(before, get(S + "/ldapconfig", t).body());
    }

    @Test
    void setsTheDataRepositoryOnlyToAnExistingFolder() throws Exception {
        String t = adminToken();
        String before = get(S + "/datarepo", t).body();
        // Only existing folders are accepted, so the original folder is created first to make sure
        // the restore in finally succeeds.
        Files.createDirectories(Path.of(before));
        Path folder = Files.createTempDirectory("datarepo");
        try {
            assertEquals("true", postForm(S + "/datarepo", t, Map.of("folder", folder.toString())).body());
            assertEquals(folder.toString(), get(S + "/datarepo", t).body());
            // A folder that does not exist is refused with false, and the previous folder stays in
            // force.
            assertEquals("false", postForm(S + "/datarepo", t, Map.of("folder", folder + "/missing")).body());
            assertEquals(folder.toString(), get(S + "/datarepo", t).body());
        } finally {
            postForm(S + "/datarepo", t, Map.of("folder", before));
        }
        assertEquals(before, get(S + "/datarepo", t).body());
    }

    @Test
    void answersTimeZoneBuildVersionAndServerLog() throws Exception {
        String t = adminToken();
        // Compared with this JVM's default zone, which the manager shares since it runs in this
        // process.
        assertEquals(ZoneId.systemDefault().getId(), get(S + "/servertimezone", t).body());
        assertFalse(get(S + "/buildversion", t).body().isBlank());
        HttpResponse<String> log = get(S + "/serverlog", t);
        assertEquals(200, log.statusCode());
        // The failure message shows at most the first 500 characters; Math.min keeps substring in
        // range for a shorter log.
        assertTrue(log.body().contains("Starting Application"), log.body().substring(0, Math.min(500, log.body().length())));
    }

    @Test
    void backsUpTheDerbyDatabaseListsAndDeletesTheBackup() throws Exception {
        String t = adminToken();
        assertEquals("true", get(S + "/canbackupdb", t).body());
        assertEquals("true", postForm(S + "/backupdb", t, Map.of()).body());
        // Polls at most 60 times, 500 ms apart (about 30 seconds), while the asynchronous backup
        // reports it is still running; the loop exits early once it answers anything but true.
        for (int i = 0; i < 60 && "true".equals(get(S + "/isbackingupdb", t).body()); i++) {
            Thread.sleep(500);
        }
        String list = get(S + "/listdbbackups", t).body();
        assertTrue(list.startsWith("[\"Backup("), list);
        // Takes the first quoted entry of the JSON array, so a list such as
        // ["Backup(A)","Backup(B)"] gives Backup(A).
        String name = list.replaceAll("^\\[\"([^\"]*)\".*", "$1");
        // A backup is a directory under the database backup folder, named as listed.
        assertTrue(Files.isDirectory(Path.of(WorkingFolder.getDbBackupFolder(), name)));
        assertEquals("true", postForm(S + "/deletedbbackup", t, Map.of("name", name)).body());
        assertFalse(get(S + "/listdbbackups", t).body().contains(name));
        // A name that climbs out of the backup folder with ../ is refused, and the call answers
        // false.
        assertEquals("false", postForm(S + "/deletedbbackup", t, Map.of("name", "../serverdb")).body());
    }

    @Test
    void refusesSettingsToACallerWithoutToken() throws Exception {
        // Both a write and a read of settings answer 403 without a token, unlike the public
        // policy, company and logo endpoints above.
        assertEquals(403, postForm(S + "/companyname", null, Map.of("name", "x")).statusCode());
        assertEquals(403, get(S + "/smtp", null).statusCode());
    }
}
