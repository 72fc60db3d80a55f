package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A manager in a JVM of its own, started by Application.main as ManagerTestBase starts the shared
 * one (its own user.home and working folder, free ports), for jobs that change what the manager
 * starts with (its database, directory sign-in, HTTPS, a restart) without touching the shared
 * manager. The test writes files into {@link #workingFolder} before {@link #start}.
 */
public final class ManagerProcess implements AutoCloseable {

    public final Path home;
    public final Path workingFolder;
    public final int uiPort;
    private final int[] otherPorts = new int[4];
    private Process process;
    private HttpClient http = HttpClient.newHttpClient();
    private String base;

    /** In the manager's JVM: the working folder under user.home and the given ports, then start. */
    public static void main(String[] args) {
        WorkingFolder.setBasePathForTesting();
        SettingsFile settings = SettingsFile.getInstance();
        settings.setUIPort(Integer.parseInt(args[0]));
        settings.setMessageServerPort(Integer.parseInt(args[1]));
        settings.setJMDNSPort(Integer.parseInt(args[2]));
        settings.setUDPDiscoveryPort(Integer.parseInt(args[3]));
        settings.setMasterSlavePort(Integer.parseInt(args[4]));
        Application.main(new String[0]);
    }

    public ManagerProcess() throws IOException {
        home = Files.createTempDirectory("ascema-manager-process");
        workingFolder = Files.createDirectories(home.resolve("ascematest"));
        uiPort = freePort();
        for (int i = 0; i < otherPorts.length; i++) {
            otherPorts[i] = freePort();
        }
        base = "http://localhost:" + uiPort;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the manager with these extra JVM options and waits until it answers. */
    public ManagerProcess start(String... jvmOptions) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-Dascema.jms.keystore=" + home.resolve("jms.p12"),
                "-Dascema.jms.keystore.password=changeit"));
        cmd.addAll(List.of(jvmOptions));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), ManagerProcess.class.getName(),
                Integer.toString(uiPort)));
        for (int p : otherPorts) {
            cmd.add(Integer.toString(p));
        }
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(home.resolve("manager.log").toFile()).start();
        awaitAt(base);
        return this;
    }

    /**
     * Waits until the manager answers at this base address (after a start or a restart) with this
     * client, which later calls then use.
     */
    public void awaitAt(String baseUrl, HttpClient client) throws Exception {
        http = client;
        awaitAt(baseUrl);
    }

    private void awaitAt(String baseUrl) throws Exception {
        base = baseUrl;
        long end = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IllegalStateException("manager ended: " + log());
            }
            try {
                if (get("/api/users/checkadminexists", null).statusCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("manager not answering at " + baseUrl + ": " + log());
    }

    /** The end of the manager's output, for failure messages. */
    public String log() throws IOException {
        String all = Files.readString(home.resolve("manager.log"));
        return all.substring(Math.max(0, all.length() - 6000));
    }

    /**
     * Restarts the manager (settings/restart), waits until it stops answering here, then until it
     * answers at this base address with this client (by default where it answers now).
     */
    public void restart(String token) throws Exception {
        restart(token, base, http);
    }

    public void restart(String token, String baseUrl, HttpClient client) throws Exception {
        get("/api/admin/settings/restart", token);
        long end = System.currentTimeMillis() + 60_000;
        try {
            while (System.currentTimeMillis() < end) {
                get("/api/users/checkadminexists", null);
                Thread.sleep(200);
            }
        } catch (IOException stopped) {
            // the old context is closed
        }
        awaitAt(baseUrl, client);
    }

    public HttpResponse<String> send(String method, String path, String token, String contentType, String body)
            throws Exception {
        return send(method, path, token, contentType, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body));
    }

    public HttpResponse<String> send(String method, String path, String token, String contentType,
            HttpRequest.BodyPublisher body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60))
                .method(method, body);
        if (token != null) {
            b.header("Authorization", token);
        }
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path, String token) throws Exception {
        return send("GET", path, token, null, (String) null);
    }

    public String login(String user, String pass) throws Exception {
        return send("POST", "/login", null, "application/json",
                "{\"user\":\"" + user + "\",\"pass\":\"" + pass + "\"}").headers().firstValue("Authorization").orElse(null);
    }

    /** Sets the administrator's password on this new manager and logs in with it. */
    public String adminToken() throws Exception {
        if ("false".equals(get("/api/users/checkadminexists", null).body())) {
            send("POST", "/api/users/set-sysadmin-pass", null, "application/json",
                    "{\"pass\":\"" + ManagerTestBase.ADMIN_PASS + "\",\"hint\":\"test\"}");
        }
        return login(ManagerTestBase.ADMIN, ManagerTestBase.ADMIN_PASS);
    }

    @Override
    public void close() throws Exception {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }
}
