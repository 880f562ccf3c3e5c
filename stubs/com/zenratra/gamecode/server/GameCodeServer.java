// Stand-in for the game-code server: /query and /activate over a file of codes (cdkey,appid,content a line).
package com.zenratra.gamecode.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class GameCodeServer {
    /** cdkey to {cdkey, appid, content, userid}, the userid null until activated. */
    private final Map<String, String[]> codes = new LinkedHashMap<>();

    public static HttpServer start(int port, String file) throws IOException {
        GameCodeServer server = new GameCodeServer();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split(",", 3);
            if (f.length == 3) server.codes.put(f[0], new String[]{f[0], f[1], f[2], null});
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/query") ? server.query(q) : path.equals("/activate") ? server.activate(q)
                    : reply(404, "not found", "null")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    private String query(Map<String, String> q) {
        String target = q.getOrDefault("target", "");
        StringJoiner data = new StringJoiner(",", "[", "]");
        for (String[] c : codes.values()) {
            boolean match = target.equals("1") ? Arrays.asList(q.getOrDefault("codes", "").split(",")).contains(c[0])
                    : target.equals("2") ? q.getOrDefault("userid", "").equals(c[3])
                    : target.equals("3") && c[1].equals(q.get("appid"));
            if (match) data.add(json(c));
        }
        return reply(0, "ok", data.toString());
    }

    private String activate(Map<String, String> q) {
        String[] c = codes.get(q.getOrDefault("cdkey", ""));
        if (c == null) return reply(201, "cdkey not found", "null");
        if (c[3] != null) return reply(202, "cdkey already used", "null");
        c[3] = q.getOrDefault("userid", "");
        return reply(0, "ok", json(c));
    }

    private static String json(String[] c) {
        return "{\"cdkey\":" + quote(c[0]) + ",\"appid\":" + quote(c[1]) + ",\"content\":" + quote(c[2])
                + ",\"userid\":" + quote(c[3] == null ? "" : c[3]) + "}";
    }

    private static String reply(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"data\":" + data + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
