/*
 * Runs a loopback HTTP server that issues in-memory tokens after checking a signed login locally,
 * then serves fixed secret maps to requests carrying one of those tokens.
 */
package com.zenrelix.ascema.stubs.csm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the secrets endpoint the manager's CSMSecretsService (007) reads its database
 * credentials from: a Vault-style server with AWS IAM login. It answers the two calls that client
 * makes:
 * <ul>
 * <li>POST /v1/auth/aws/login: the signed STS GetCallerIdentity request (its method, URL, body and
 * headers, Base64) for a role. The real endpoint has STS check the AWS signature; here the
 * Signature Version 4 is checked with the key given at start, and the role and the
 * X-Vault-AWS-IAM-Server-ID header must be the ones given. Answers {"auth":{"client_token":...}}.
 * <li>GET of a secret path with X-Vault-Token: a token this server handed out. Answers the KV v2
 * form {"data":{"data":{...}}}.
 * </ul>
 * Anything else is refused (400, 403 or 404 with {"errors":[...]}).
 * <p>
 * Arguments: {@code <port> <config.json>}, port 0 for a free one (printed). The JSON file holds
 * {"accessKeyId","secretAccessKey","role","serverId","secrets":{"/v1/secret/data/x":{...}}}.
 */
public class CsmSecretsServer {

    private static final Pattern AUTH = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, *SignedHeaders=([^,]+), *Signature=([0-9a-f]+)");
    private static final Gson GSON = new Gson();

    private final JsonObject config;
    private final Set<String> tokens = new HashSet<>();

    CsmSecretsServer(JsonObject config) {
        this.config = config;
    }

    public static void main(String[] args) throws IOException {
        JsonObject config = GSON.fromJson(Files.readString(Path.of(args[1])), JsonObject.class);
        CsmSecretsServer csm = new CsmSecretsServer(config);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", csm::handle);
        server.start();
        System.out.println("CSM stand-in listening on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/v1/auth/aws/login")) {
                login(ex);
            } else if ("GET".equals(ex.getRequestMethod())) {
                secret(ex, path);
            } else {
                answer(ex, 404, error("unsupported path"));
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            answer(ex, 400, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException, GeneralSecurityException {
        JsonObject req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                JsonObject.class);
        // Only the role name, server id and signature are checked, and the caller's identity is
        // never compared with a principal bound to the role, unlike Vault, which has STS report
        // the caller and matches it against the role.
        if (!config.get("role").getAsString().equals(req.get("role").getAsString())) {
            answer(ex, 400, error("entry for role " + req.get("role").getAsString() + " not found"));
            return;
        }
        String url = b64(req.get("iam_request_url").getAsString());
        String body = b64(req.get("iam_request_body").getAsString());
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(GSON.fromJson(b64(req.get("iam_request_headers").getAsString()),
                new TypeToken<Map<String, List<String>>>() { }.getType()));
        if (!config.get("serverId").getAsString().equals(first(headers, "X-Vault-AWS-IAM-Server-ID"))) {
            answer(ex, 400, error("expected X-Vault-AWS-IAM-Server-ID header value"));
            return;
        }
        Matcher m = AUTH.matcher(first(headers, "Authorization"));
        if (!m.matches() || !m.group(1).equals(config.get("accessKeyId").getAsString())
                || !m.group(6).equals(signature(req.get("iam_http_request_method").getAsString(), url, body,
                        headers, m))) {
            answer(ex, 403, error("IAM signature does not match"));
            return;
        }
        // Tokens live until the process ends, and the lease_duration of 3600 is only reported,
        // unlike Vault, which revokes a token once its lease runs out.
        String token = "s." + UUID.randomUUID();
        synchronized (tokens) {
            tokens.add(token);
        }
        answer(ex, 200, "{\"auth\":{\"client_token\":\"" + token + "\",\"lease_duration\":3600,\"renewable\":true}}");
    }

    private void secret(HttpExchange ex, String path) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-Vault-Token");
        boolean known;
        synchronized (tokens) {
            known = token != null && tokens.contains(token);
        }
        if (!known) {
            answer(ex, 403, error("permission denied"));
        } else if (!config.getAsJsonObject("secrets").has(path)) {
            answer(ex, 404, "{\"errors\":[]}");
        } else {
            // The KV v2 reply carries only the inner data, without the metadata object that Vault
            // returns beside it.
            answer(ex, 200, "{\"data\":{\"data\":" + config.getAsJsonObject("secrets").get(path) + "}}");
        }
    }

    /** AWS Signature Version 4 of the request as the signer saw it, with the key given at start. */
    private String signature(String method, String url, String body, Map<String, List<String>> headers, Matcher auth)
            throws GeneralSecurityException {
        String path = URI.create(url).getRawPath();
        StringBuilder canonical = new StringBuilder(method).append('\n')
                .append(path == null || path.isEmpty() ? "/" : path).append('\n')
                .append(URI.create(url).getRawQuery() == null ? "" : URI.create(url).getRawQuery()).append('\n');
        for (String name : auth.group(5).split(";")) {
            canonical.append(name).append(':')
                    .append(String.join(",", headers.getOrDefault(name, List.of())).trim().replaceAll(" +", " "))
                    .append('\n');
        }
        canonical.append('\n').append(auth.group(5)).append('\n').append(sha256Hex(body));
        String scope = auth.group(2) + "/" + auth.group(3) + "/" + auth.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + first(headers, "X-Amz-Date") + "\n" + scope + "\n"
                + sha256Hex(canonical.toString());
        byte[] key = ("AWS4" + config.get("secretAccessKey").getAsString()).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[]{auth.group(2), auth.group(3), auth.group(4), "aws4_request"}) {
            key = hmac(key, part);
        }
        return HexFormat.of().formatHex(hmac(key, toSign));
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(String s) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static String b64(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        return "{\"errors\":[" + GSON.toJson(message) + "]}";
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
