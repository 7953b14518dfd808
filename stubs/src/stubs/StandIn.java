/*
 * Both servers listen only on the loopback address and reread provider.tsv or hosts on every
 * request, so edits to the data take effect without a restart.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which can't be had here; on this machine only.
 * <ul>
 * <li>The user's IPTV provider, over HTTP: an Xtream Codes style {@code /player_api.php}
 * (username, password, action) answered from {@code provider.tsv}, and any other path served
 * as the file of that name in the data folder (playlists, gzipped ones as they are).</li>
 * <li>A DNS-over-HTTPS resolver, over HTTPS: {@code GET <path>?name=N&type=A} with a JSON answer
 * from the hosts table {@code hosts}, Status 3 for a name it doesn't hold. Its key and
 * certificate (for localhost and 127.0.0.1) are made by the build in target/stubs/.</li>
 * </ul>
 * Run: {@code java stubs/src/stubs/StandIn.java [dataDir] [httpPort] [dohPort]}.
 */
public final class StandIn {
  private final Path data;
  private final HttpServer http;
  private final HttpsServer doh;

  private StandIn(Path data, int httpPort, int dohPort, Path keyStore) throws Exception {
    this.data = data;
    InetAddress lo = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
    http.createContext("/", this::provider);
    http.start();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    char[] pass = "changeit".toCharArray();
    try (FileInputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    doh = HttpsServer.create(new InetSocketAddress(lo, dohPort), 0);
    doh.setHttpsConfigurator(new HttpsConfigurator(tls));
    doh.createContext("/", this::resolve);
    doh.start();
  }

  /** Starts both servers; port 0 picks a free one. */
  public static StandIn start(Path data, int httpPort, int dohPort) throws Exception {
    return new StandIn(data, httpPort, dohPort, Paths.get("target/stubs/server.p12"));
  }

  public int httpPort() { return http.getAddress().getPort(); }

  public int dohPort() { return doh.getAddress().getPort(); }

  public void stop() {
    http.stop(0);
    doh.stop(0);
  }

  public static void main(String[] args) throws Exception {
    StandIn s = start(Paths.get(args.length > 0 ? args[0] : "stubs/data"),
        args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 8443);
    System.out.println("provider http://localhost:" + s.httpPort() + "/  DoH https://localhost:" + s.dohPort() + "/dns-query");
  }

  private void provider(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (!path.equals("/player_api.php")) {
      Path f = data.resolve(path.substring(1));
      if (path.length() > 1 && Files.isRegularFile(f)) send(ex, 200, Files.readAllBytes(f));
      else send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    Map<String, String> q = query(ex);
    List<String[]> rows = rows("provider.tsv");
    boolean known = false;
    for (String[] r : rows)
      if (r[0].equals("user") && r[1].equals(q.get("username")) && r[2].equals(q.get("password"))) known = true;
    String action = String.valueOf(q.get("action"));
    String sec = null, kind = null;
    for (String s : new String[] {"live", "vod", "series"}) {
      if (action.equals("get_" + s + "_categories")) { sec = s; kind = "cat"; }
    }
    if (action.equals("get_live_streams")) { sec = "live"; kind = "item"; }
    if (action.equals("get_vod_streams")) { sec = "vod"; kind = "item"; }
    if (action.equals("get_series")) { sec = "series"; kind = "item"; }
    if (sec == null) {
      send(ex, 400, "{\"error\":\"unknown action\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (!known) {
      send(ex, 200, "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    StringBuilder out = new StringBuilder("[");
    for (String[] r : rows) {
      if (!r[0].equals(kind) || !r[1].equals(sec)) continue;
      if (out.length() > 1) out.append(',');
      if (kind.equals("cat")) {
        out.append("{\"category_id\":").append(json(r[2])).append(",\"category_name\":").append(json(r[3])).append('}');
        continue;
      }
      out.append('{');
      for (int i = 2; i < r.length; i++) {
        int eq = r[i].indexOf('=');
        if (i > 2) out.append(',');
        out.append(json(r[i].substring(0, eq))).append(':').append(json(r[i].substring(eq + 1)));
      }
      out.append('}');
    }
    send(ex, 200, out.append(']').toString().getBytes(StandardCharsets.UTF_8));
  }

  private void resolve(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    String name = String.valueOf(q.get("name")).toLowerCase();
    StringBuilder ans = new StringBuilder();
    for (String line : Files.readAllLines(data.resolve("hosts"), StandardCharsets.UTF_8)) {
      String[] f = line.trim().split("\\s+");
      if (f.length < 2 || f[0].startsWith("#")) continue;
      for (int i = 1; i < f.length; i++) {
        if (!f[i].equalsIgnoreCase(name)) continue;
        if (ans.length() > 0) ans.append(',');
        // The type parameter is ignored: every match is answered as an A record with a fixed TTL
        // of 300, whereas a real resolver answers the record type asked for, with the TTL the
        // record carries.
        ans.append("{\"name\":").append(json(name)).append(",\"type\":1,\"TTL\":300,\"data\":").append(json(f[0])).append('}');
      }
    }
    // A name missing from the table always gets Status 3 with no Answer, whereas a real resolver
    // would look the name up in DNS.
    String body = ans.length() == 0 ? "{\"Status\":3}" : "{\"Status\":0,\"Answer\":[" + ans + "]}";
    ex.getResponseHeaders().set("Content-Type", "application/dns-json");
    send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
  }

  /** The data rows of a tab-separated file; '#' starts a comment line. */
  private List<String[]> rows(String file) throws IOException {
    List<String[]> out = new ArrayList<>();
    for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8))
      if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\t"));
    return out;
  }

  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) for (String kv : raw.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  /** Numbers stay numbers, anything else is a JSON string. */
  private static String json(String v) {
    if (v.matches("-?\\d+(\\.\\d+)?")) return v;
    StringBuilder s = new StringBuilder("\"");
    for (char c : v.toCharArray()) {
      if (c == '"' || c == '\\') s.append('\\');
      s.append(c);
    }
    return s.append('"').toString();
  }

  private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }
}
