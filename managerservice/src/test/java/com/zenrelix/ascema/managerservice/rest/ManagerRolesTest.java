/*
 * Checks that a primary manager with no licence refuses a secondary manager and that both sides
 * report the refusal. The test starts a second manager as a separate JVM and reads its UI port
 * from a file that process writes. The test then gets an admin token on each manager and
 * configures them in order: the secondary is given the primary's master port, the primary is
 * switched to Primary, and the secondary gets the primary's host and then its Secondary role.
 * Polling each manager's notifications proves the refusal. The finally block returns the primary
 * to Standalone and stops the child process.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.zenrelix.ascema.managerservice.SecondManager;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Primary and secondary managers: this test JVM's manager becomes the primary and a second
 * manager, a process of its own with its own working folder and ports, joins it as secondary.
 * With no licence a primary takes no secondary, so the join reaches the primary and is refused.
 */
class ManagerRolesTest extends ManagerTestBase {

    /**
     * Prefix of the settings endpoints that every role and port call below builds on.
     */
    private static final String S = "/api/admin/settings";
    /**
     * One client is shared by every call to the second manager; requests to this JVM's manager go
     * through the base class's helpers instead.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Test
    void withoutALicenceTheSecondarysJoinIsRefusedAndBothSaySo() throws Exception {
        String primary = adminToken();
        // The temporary folder holds the port file the child writes and the child's combined
        // output log.
        Path dir = Files.createTempDirectory("ascema-second-manager");
        Path portFile = dir.resolve("uiport");
        // The child runs on the same JDK and the same class path as this test, so SecondManager
        // and its dependencies resolve exactly as they do here.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // it trusts the primary's JMS identity, as a manager that runs apart holds its peer's certificate
        Process second = new ProcessBuilder(java, "-Dascema.jms.truststore=" + jmsKeyStore,
                "-Dascema.jms.truststore.password=" + JMS_KEYSTORE_PASSWORD,
                "-cp", System.getProperty("java.class.path"), SecondManager.class.getName(), portFile.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        try {
            // The supplier gives null until the port file exists, and the predicate accepts any
            // value, so the wait ends as soon as the file parses to a port or fails after 180
            // seconds.
            int port = AgentTestBase.await("the second manager to start", 180,
                    () -> Files.exists(portFile) ? Integer.valueOf(Files.readString(portFile)) : null, p -> true);
            // The second manager's sysadmin password is set to ADMIN_PASS first, so the same ADMIN
            // login then succeeds on it.
            call(port, "POST", "/api/users/set-sysadmin-pass", null, null,
                    "{\"pass\":\"" + ADMIN_PASS + "\",\"hint\":\"test\"}");
            // The login response's Authorization header value is kept whole and later sent back
            // unchanged by call as the secondary's token.
            String secondary = call(port, "POST", "/login", null, null,
                    "{\"user\":\"" + ADMIN + "\",\"pass\":\"" + ADMIN_PASS + "\"}")
                    .headers().firstValue("Authorization").orElseThrow();

            // the secondary reaches the primary on the primary's port, on this machine
            int masterPort = JsonParser.parseString(get(S + "/portInfo", primary).body()).getAsJsonObject()
                    .get("masterSlavePort").getAsInt();
            // The primary is made Primary before the secondary takes its Secondary role, because
            // the role change on the secondary is the last step and should find the primary
            // already listening on masterPort at localhost.
            assertEquals("true", call(port, "POST", S + "/masterport", secondary, Map.of("port", "" + masterPort), null).body());
            assertEquals("true", postForm(S + "/setmanagerrole", primary, Map.of("role", "Primary")).body());
            assertEquals("true", call(port, "POST", S + "/setmasterurl", secondary, Map.of("url", "localhost"), null).body());
            assertEquals("true", call(port, "POST", S + "/setmanagerrole", secondary, Map.of("role", "Secondary"), null).body());

            // The secondary's notice must name both the limit and the zero allowance, which
            // separates a licence refusal from a failure to connect.
            AgentTestBase.await("the secondary to say the primary refused it", 60,
                    () -> call(port, "GET", "/api/users/notifications", secondary, null, null).body(),
                    b -> b.contains("Licence limit reached") && b.contains("maximum of 0 secondary managers"));
            AgentTestBase.await("the primary to tell its administrators", 30,
                    () -> get("/api/users/notifications", primary).body(),
                    b -> b.contains("Licence limit reached for secondary managers"));
            // An empty attached list and a role still reading Secondary show that the refusal
            // leaves the secondary configured but unattached.
            assertEquals("[]", get(S + "/attachedslaves", primary).body());
            assertEquals("Secondary", call(port, "GET", S + "/managerrole", secondary, null, null).body());
        } finally {
            // Resetting the role runs even when an assertion fails, so the primary does not stay
            // Primary for later tests against this manager.
            postForm(S + "/setmanagerrole", primary, Map.of("role", "Standalone"));
            second.destroy();
            // destroy asks the child to stop; if it is still alive after 20 seconds it is killed
            // and given up to 5 more seconds to exit.
            if (!second.waitFor(20, TimeUnit.SECONDS)) {
                second.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        }
    }

    /** A call to the second manager: a form when one is given, else the JSON body (if any). */
    private static HttpResponse<String> call(int port, String method, String path, String token,
            Map<String, String> form, String json) throws Exception {
        // Every request goes to localhost on the given port, with path appended as given, query
        // strings included.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (form != null) {
            // Only the values are URL-encoded and the keys are used as written, so Map.of("url",
            // "localhost") becomes the body url=localhost; a non-null form means json is ignored.
            b.header("Content-Type", "application/x-www-form-urlencoded").method(method,
                    HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
                            .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                            .collect(Collectors.joining("&"))));
        } else if (json != null) {
            b.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
        } else {
            // With neither form nor JSON the request is sent with an empty body, which the GET
            // calls here rely on.
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }
        // The token already holds the whole header value from the login response, so it is set
        // verbatim.
        if (token != null) {
            b.header("Authorization", token);
        }
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
