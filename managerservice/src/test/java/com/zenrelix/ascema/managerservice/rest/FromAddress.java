package com.zenrelix.ascema.managerservice.rest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP/1.0 request to the test manager from a chosen loopback address (127.0.0.x), so
 * that the login throttle, which also keys on the client IP, and the hint rate limit, which keys
 * on the host, are tried without blocking the other tests, which all call from 127.0.0.1.
 */
final class FromAddress {

    record Reply(int status, String body) {
    }

    private FromAddress() {
    }

    static Reply send(String localIp, int port, String method, String path, String contentType, String body)
            throws Exception {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(localIp, 0));
            s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            s.setSoTimeout(30000);
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: localhost:" + port
                    + "\r\nContent-Length: " + content.length + "\r\n");
            if (contentType != null) {
                head.append("Content-Type: ").append(contentType).append("\r\n");
            }
            head.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            String reply = all.toString(StandardCharsets.UTF_8);
            int status = Integer.parseInt(reply.substring(reply.indexOf(' ') + 1, reply.indexOf(' ') + 4));
            int bodyAt = reply.indexOf("\r\n\r\n");
            return new Reply(status, bodyAt < 0 ? "" : reply.substring(bodyAt + 4));
        }
    }

    static Reply login(String localIp, int port, String user, String pass) throws Exception {
        return send(localIp, port, "POST", "/login", "application/json",
                "{\"user\":\"" + user + "\",\"pass\":\"" + pass + "\"}");
    }
}
