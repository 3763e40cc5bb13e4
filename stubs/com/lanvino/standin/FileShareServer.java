// Stand-in for the file-share server that messages' files are uploaded to and downloaded from: a JDK HTTP server
// on localhost. POST /files stores the body and answers with the new file's id; GET /files/ID serves the file.
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FileShareServer {
  private final HttpServer server;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();

  private FileShareServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/files", this::handle);
    server.start();
  }

  /** Starts a server on localhost at the port (0 picks a free one). */
  public static FileShareServer start(int port) throws IOException {
    return new FileShareServer(port);
  }

  /** The base URL for the FileShareServerUrl setting. */
  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] answer;
    if (exchange.getRequestMethod().equals("POST")) {
      String id = UUID.randomUUID().toString();
      files.put(id, exchange.getRequestBody().readAllBytes());
      answer = id.getBytes(StandardCharsets.UTF_8);
    } else {
      answer = files.get(path.substring(path.lastIndexOf('/') + 1));
    }
    if (answer == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
    }
    exchange.close();
  }
}
