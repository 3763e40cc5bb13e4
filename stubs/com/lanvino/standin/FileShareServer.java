// Stand-in for the file-share server that messages' files are uploaded to and downloaded from.
// A plain JDK HTTP server on localhost: POST /files?name=N stores the body and answers with the
// new file's id; GET /files/ID serves the stored bytes (404 when unknown).
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class FileShareServer {

    private static final class StoredFile {
        final String name;
        final byte[] bytes;

        StoredFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    private FileShareServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on localhost at the port (0 picks a free one). */
    public static FileShareServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FileShareServer fileShare = new FileShareServer(http);
        http.createContext("/files", fileShare::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "file-share-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return fileShare;
    }

    /** The base URL to put in the FileShareServerUrl setting, e.g. http://localhost:8099 */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int getFileCount() {
        return files.size();
    }

    /** The stored bytes of the file with that id, or null. */
    public byte[] getFile(String id) {
        StoredFile file = files.get(id);
        return file == null ? null : file.bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && (path.equals("/files") || path.equals("/files/"))) {
                String name = queryParam(exchange.getRequestURI().getRawQuery(), "name");
                byte[] body = readAll(exchange.getRequestBody());
                String id = UUID.randomUUID().toString();
                files.put(id, new StoredFile(name == null ? id : name, body));
                byte[] answer = id.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(201, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                StoredFile file = files.get(path.substring("/files/".length()));
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file.bytes);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static String queryParam(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
