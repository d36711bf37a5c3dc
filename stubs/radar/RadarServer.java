// Stands in for the Radar service (the outside server that RadarElement.getAuthJSON asks for a session).
// Run: java stubs/radar/RadarServer.java <port> <dir>. Accounts are files <dir>/accounts/<account> holding the shared key.
// POST /v1/<account>/session (User, AuthenticationMode=ServerIpPlusSharedKey, SharedKey, IpAddress; Accept: application/json)
// opens a session, kept as <dir>/sessions/<id>, and answers it as JSON; GET /session/<id> is the Radar page of that session.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RadarServer {
  static Path dir;

  public static void main(String[] args) throws IOException {
    dir = Path.of(args[1]);
    Files.createDirectories(dir.resolve("sessions"));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", RadarServer::handle);
    server.start();
  }

  static void handle(HttpExchange x) throws IOException {
    String[] path = x.getRequestURI().getPath().split("/");
    try {
      if (x.getRequestMethod().equals("POST") && path.length == 4 && path[1].equals("v1") && path[3].equals("session")) {
        openSession(x, path[2]);
      } else if (x.getRequestMethod().equals("GET") && path.length == 3 && path[1].equals("session")) {
        Path f = dir.resolve("sessions").resolve(Path.of(path[2]).getFileName());
        if (!path[2].matches("[0-9a-f-]+") || !Files.exists(f)) { answer(x, 404, "text/html", "<h1>Radar: no such session</h1>"); return; }
        Map<String, String> s = form(Files.readString(f));
        answer(x, 200, "text/html", "<h1>Radar</h1><p>Session of " + html(s.get("User")) + " (account " + html(s.get("Account"))
            + ", from " + html(s.get("IpAddress")) + ")</p>");
      } else {
        answer(x, 404, "application/json", "{\"Error\":\"not found\"}");
      }
    } catch (RuntimeException e) {
      answer(x, 500, "application/json", "{\"Error\":\"" + json(e.toString()) + "\"}");
    }
  }

  static void openSession(HttpExchange x, String account) throws IOException {
    Map<String, String> p = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    Path key = dir.resolve("accounts").resolve(Path.of(account).getFileName());
    String accept = x.getRequestHeaders().getFirst("Accept");
    String error = null;
    int status = 400;
    if (accept == null || !accept.contains("application/json")) { error = "only application/json is served"; status = 406; }
    else if (!Files.exists(key)) { error = "unknown account " + account; status = 404; }
    else if (!"ServerIpPlusSharedKey".equals(p.get("AuthenticationMode"))) error = "unsupported AuthenticationMode";
    else if (p.getOrDefault("User", "").isEmpty() || p.getOrDefault("IpAddress", "").isEmpty()) error = "User and IpAddress are required";
    else if (!Files.readString(key).trim().equals(p.get("SharedKey"))) { error = "wrong shared key"; status = 401; }
    if (error != null) { answer(x, status, "application/json", "{\"Error\":\"" + json(error) + "\"}"); return; }
    String id = UUID.randomUUID().toString(), expires = Instant.now().plusSeconds(3600).toString();
    Files.writeString(dir.resolve("sessions").resolve(id), "User=" + enc(p.get("User")) + "&Account=" + enc(account)
        + "&IpAddress=" + enc(p.get("IpAddress")) + "&Expires=" + expires);
    answer(x, 201, "application/json", "{\"SessionId\":\"" + id + "\",\"User\":\"" + json(p.get("User")) + "\",\"Account\":\""
        + json(account) + "\",\"IpAddress\":\"" + json(p.get("IpAddress")) + "\",\"Expires\":\"" + expires + "\"}");
  }

  static Map<String, String> form(String body) {
    Map<String, String> m = new HashMap<>();
    for (String kv : body.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }
  static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
  static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c"); }

  static void answer(HttpExchange x, int status, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    x.sendResponseHeaders(status, b.length);
    x.getResponseBody().write(b);
    x.close();
  }
}
