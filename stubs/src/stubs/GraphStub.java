/*
 * STAND-IN for Microsoft sign-in (login.microsoftonline.com) and Microsoft Graph, not the real
 * services: a small JDK HTTP server on 127.0.0.1:8085 (port and data folder as arguments).
 * - POST /{tenant}/oauth2/v2.0/token answers any client with a new random token and remembers it.
 * - Under /v1.0 a token it did not issue is refused (401). Items are kept as files under the data
 *   folder: {users|sites}/{owner}/drive/root:/{path} is {data}/{users|sites}/{owner}/drive/{path},
 *   users/{owner}/messages/{id} is {data}/users/{owner}/messages/{id}.
 *   PUT ...:/content writes the body (201); PATCH replaces an existing item's content (200, 404
 *   when missing); DELETE removes a file or folder (204, 404 when missing); GET ...:/content
 *   returns a file (404 when missing).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class GraphStub {

  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final Path data;
  private final HttpServer server;

  public GraphStub(int port, Path data) throws IOException {
    this.data = data.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    GraphStub stub = new GraphStub(args.length > 0 ? Integer.parseInt(args[0]) : 8085,
        Paths.get(args.length > 1 ? args[1] : "stubs/data/graph"));
    System.out.println("sign-in and Graph stand-in on port " + stub.getPort() + ", items under " + stub.data);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public boolean isIssued(String token) {
    return tokens.contains(token);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      // Any POST to a token path gets a fresh token without any check of client credentials,
      // unlike Microsoft sign-in, which rejects unknown clients; tokens here also never expire
      // despite expires_in.
      if ("POST".equals(method) && path.endsWith("/oauth2/v2.0/token")) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"" + token + "\"}");
        return;
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (!path.startsWith("/v1.0/")) {
        send(exchange, 404, "");
        return;
      }
      if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
        send(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
        return;
      }
      String item = path.substring("/v1.0/".length()).replace("/drive/root:", "/drive");
      boolean content = item.endsWith(":/content");
      Path file = data.resolve(content ? item.substring(0, item.length() - ":/content".length()) : item).normalize();
      if (!file.startsWith(data)) {
        send(exchange, 400, "");
        return;
      }
      switch (method) {
        case "PUT":
          Files.createDirectories(file.getParent());
          Files.write(file, body);
          send(exchange, 201, "{}");
          break;
        case "PATCH":
          if (!Files.isRegularFile(file)) {
            send(exchange, 404, "");
          } else {
            Files.write(file, body);
            send(exchange, 200, "{}");
          }
          break;
        case "DELETE":
          if (!Files.exists(file)) {
            send(exchange, 404, "");
          } else {
            try (Stream<Path> walk = Files.walk(file)) {
              for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
              }
            }
            exchange.sendResponseHeaders(204, -1);
          }
          break;
        // Only ":/content" reads are served here; a GET for the item itself gives 404, whereas
        // Graph returns the item's metadata.
        case "GET":
          if (content && Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (InputStream in = Files.newInputStream(file)) {
              in.transferTo(exchange.getResponseBody());
            }
          } else {
            send(exchange, 404, "");
          }
          break;
        default:
          send(exchange, 405, "");
      }
    }
  }

  private static void send(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
