// Stand-in for the reports server ReportUploader sends to (the GitHub contents API). It runs on this
// machine on the JDK's com.sun.net.httpserver, takes the PUT of a report (JSON {message, content:
// base64} at /repos/<owner>/<repo>/contents/<path>) and stores the decoded content as
// <root>/<owner>/<repo>/<path>. A run points the uploader at it with the "api" entry of its config.
package com.github.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public final class ReportsServer implements AutoCloseable {
    private final HttpServer server;
    private final File root;

    /** Starts on a free port of the loopback address, storing reports under root. */
    public ReportsServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/repos/", this::handle);
        server.start();
    }

    /** The API's base address, as the uploader's config names it. */
    public String baseAddress() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        // "", "repos", owner, repo, "contents", path
        String[] p = ex.getRequestURI().getPath().split("/", 6);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        File target = p.length == 6 ? new File(root, p[2] + "/" + p[3] + "/" + p[5]) : null;
        int status;
        if (!"PUT".equals(ex.getRequestMethod())) status = 405;
        else if (target == null || !"contents".equals(p[4]) || p[5].isEmpty()) status = 404;
        else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) status = 401;
        // The API refuses to create a file that already exists (updates need its sha).
        else if (target.exists()) status = 422;
        else {
            try {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                byte[] content = Base64.getDecoder().decode(body.getString("content"));
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), content);
                status = 201;
            } catch (Exception e) {
                status = 422;
            }
        }
        byte[] reply = (status == 201 ? "{\"content\":{\"path\":" + JSONObject.quote(p[5]) + "}}" : "{}")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
