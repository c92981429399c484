/*
 * Stand-in for the forum's API, GET https://forum.example/api-new-threads.php, which cannot be had
 * here. An HTTPS server on 127.0.0.1:443 that answers PollWorker's question from the threads its
 * caller adds: those posted after `since`, newest first, at most `limit`. Its key is the default
 * SSL context's (javax.net.ssl.keyStore); forum.example reaches it through jdk.net.hosts.file.
 */
package com.jy69.forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumApiStub implements HttpHandler {
    private final List<JSONObject> threads = new ArrayList<>();
    private HttpsServer server;

    public ForumApiStub start() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api-new-threads.php", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public void addThread(int tid, String subject, String forumName, String username) throws JSONException {
        addThread(tid, subject, forumName, username, now());
    }

    public synchronized void addThread(int tid, String subject, String forumName, String username, long postedAt)
            throws JSONException {
        threads.add(new JSONObject().put("tid", tid).put("subject", subject)
                .put("forum_name", forumName).put("username", username).put("posted_at", postedAt));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        long since = Long.parseLong(query.get("since"));
        int limit = Integer.parseInt(query.get("limit"));
        byte[] body;
        try {
            JSONArray list = new JSONArray();
            synchronized (this) {
                threads.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("posted_at")).reversed());
                for (JSONObject t : threads) {
                    if (t.getLong("posted_at") > since && list.length() < limit) {
                        list.put(new JSONObject().put("tid", t.get("tid")).put("subject", t.get("subject"))
                                .put("forum_name", t.get("forum_name")).put("username", t.get("username")));
                    }
                }
            }
            body = new JSONObject().put("code", 0).put("list", list).put("server_time", now())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, body);
    }

    protected static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
