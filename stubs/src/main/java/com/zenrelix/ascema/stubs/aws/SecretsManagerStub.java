/*
 * Runs a loopback HTTP server that checks the Signature Version 4 signature on each request and
 * answers GetSecretValue from a fixed map of secrets loaded at start.
 */
package com.zenrelix.ascema.stubs.aws;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for AWS Secrets Manager (secretsmanager.REGION.amazonaws.com), which the endpoint
 * agent asks for an RDS database's user name and password. It answers only GetSecretValue (the
 * JSON 1.1 protocol of the AWS SDK: POST / with X-Amz-Target secretsmanager.GetSecretValue),
 * from the secrets it is given at its start, to requests signed (AWS Signature Version 4, any
 * region, service secretsmanager) with the one access key and secret key it is given; others are
 * refused as AWS refuses them.
 *
 * <p>{@code main} arguments: port (0 for any), access key id, secret access key, and a JSON file
 * of the secrets by id (a string value is the secret's text; an object, e.g.
 * {"username":"u","password":"p"}, is sent as its JSON).
 */
public final class SecretsManagerStub {

    private static final Pattern AUTH = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request,\\s*"
            + "SignedHeaders=([^,]+),\\s*Signature=([0-9a-f]+)");

    private SecretsManagerStub() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("arguments: port accessKeyId secretAccessKey secrets.json");
            System.exit(2);
        }
        Map<String, String> secrets = new HashMap<>();
        JsonObject file = JsonParser.parseString(Files.readString(Path.of(args[3]))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : file.entrySet()) {
            secrets.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], secrets);
        System.out.println("Secrets Manager stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Serves on 127.0.0.1 at the port (0 for any free one) until stopped.
     */
    public static HttpServer start(int port, String accessKey, String secretKey, Map<String, String> secrets)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Map<String, String> held = Map.copyOf(secrets);
        server.createContext("/", ex -> {
            try {
                handle(ex, accessKey, secretKey, held);
            } catch (RuntimeException | GeneralSecurityException e) {
                reply(ex, 500, "InternalServiceError", String.valueOf(e.getMessage()));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, String accessKey, String secretKey, Map<String, String> secrets)
            throws IOException, GeneralSecurityException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = AUTH.matcher(auth == null ? "" : auth);
        if (!m.matches()) {
            reply(ex, 400, "MissingAuthenticationTokenException", "Missing Authentication Token");
            return;
        }
        if (!accessKey.equals(m.group(1))) {
            reply(ex, 400, "UnrecognizedClientException", "The security token included in the request is invalid.");
            return;
        }
        String amzDate = ex.getRequestHeaders().getFirst("X-Amz-Date");
        // Only the day of X-Amz-Date is compared with the credential date, so a signed request is
        // accepted at any time on that day, unlike AWS, which refuses requests whose time is too
        // far from its own clock.
        if (amzDate == null || !amzDate.startsWith(m.group(2)) || !"secretsmanager".equals(m.group(4))
                || !MessageDigest.isEqual(signature(ex, body, secretKey, m).getBytes(StandardCharsets.US_ASCII),
                        m.group(6).getBytes(StandardCharsets.US_ASCII))) {
            reply(ex, 400, "InvalidSignatureException", "The request signature we calculated does not match the "
                    + "signature you provided. Check your AWS Secret Access Key and signing method.");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())
                || !"secretsmanager.GetSecretValue".equals(ex.getRequestHeaders().getFirst("X-Amz-Target"))) {
            reply(ex, 400, "UnknownOperationException", "");
            return;
        }
        // VersionId and VersionStage in the request are ignored, and the one text held for the id
        // is returned, where AWS would choose among the secret's versions.
        JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String id = req.has("SecretId") ? req.get("SecretId").getAsString() : "";
        String secret = secrets.get(id);
        if (secret == null) {
            reply(ex, 400, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
            return;
        }
        JsonObject out = new JsonObject();
        // The account id, VersionId and CreatedDate are fixed values, and the ARN ends at the bare
        // id, unlike AWS, whose secret ARNs carry a random suffix and whose dates are real.
        out.addProperty("ARN", "arn:aws:secretsmanager:" + m.group(3) + ":000000000000:secret:" + id);
        out.addProperty("Name", id);
        out.addProperty("SecretString", secret);
        out.addProperty("VersionId", "00000000-0000-0000-0000-000000000001");
        out.add("VersionStages", JsonParser.parseString("[\"AWSCURRENT\"]"));
        out.addProperty("CreatedDate", 0);
        send(ex, 200, out.toString());
    }

    /**
     * The Signature Version 4 signature of the request: HMAC-SHA256, with the key derived from
     * the secret key, date, region and service, of the string to sign over the canonical request.
     */
    private static String signature(HttpExchange ex, byte[] body, String secretKey, Matcher auth)
            throws GeneralSecurityException {
        List<String> signed = Arrays.asList(auth.group(5).split(";"));
        StringBuilder canonical = new StringBuilder();
        canonical.append(ex.getRequestMethod()).append('\n');
        String path = ex.getRequestURI().getRawPath();
        canonical.append(path == null || path.isEmpty() ? "/" : path).append('\n');
        String query = ex.getRequestURI().getRawQuery();
        canonical.append(query == null ? "" : canonicalQuery(query)).append('\n');
        for (String h : signed) {
            List<String> values = ex.getRequestHeaders().get(h);
            String v = values == null ? "" : String.join(",", values.stream()
                    .map(s -> s.trim().replaceAll("\\s+", " ")).toList());
            canonical.append(h).append(':').append(v).append('\n');
        }
        canonical.append('\n').append(auth.group(5)).append('\n').append(hex(sha256(body)));

        String scope = auth.group(2) + "/" + auth.group(3) + "/" + auth.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + ex.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), auth.group(2));
        key = hmac(key, auth.group(3));
        key = hmac(key, auth.group(4));
        key = hmac(key, "aws4_request");
        return hex(hmac(key, toSign));
    }

    private static String canonicalQuery(String raw) {
        return Arrays.stream(raw.split("&")).map(p -> p.contains("=") ? p : p + "=").sorted()
                .reduce((a, b) -> a + "&" + b).orElse("");
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    private static void reply(HttpExchange ex, int status, String type, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("__type", type);
        err.addProperty("message", message);
        send(ex, status, err.toString());
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
