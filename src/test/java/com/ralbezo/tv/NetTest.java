/*
 * Tests NativeApi.http and the anti-block resolver reached through Net.CLIENT.dns(), against a
 * StandIn server that answers both plain HTTP and DNS over HTTPS. The anti-block config comes from
 * Host.antiBlockConfig, which puts any extra endpoints ahead of the StandIn DoH URL and maps the
 * DoH hosts to the loopback address. The tests cover answers, positive and negative caching,
 * settings persisted and read at start, system answers for local names, and the circuit that skips
 * a failing endpoint.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;

import android.content.Context;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
  private StandIn server;

  @Before
  public void up() throws Exception { server = StandIn.start(Paths.get("stubs/data"), 0, 0); }

  @After
  public void down() { server.stop(); }

  private String config(String mode, String... endpoints) {
    return Host.antiBlockConfig(server.dohPort(), mode, endpoints);
  }

  @Test
  public void httpEmitsBodyOrError() throws Exception {
    NativeApi api = Host.api(Host.start().get());
    api.antiBlock(false);
    String base = "http://localhost:" + server.httpPort();
    api.http("a", base + "/hosts");
    // The response arrives as an "http" event tagged with the id passed in, carrying ok and the
    // body.
    JSONObject ok = Host.await("http", "\"a\"", 1).get(0);
    assertTrue(ok.getBoolean("ok"));
    assertTrue(ok.getString("body").contains("198.51.100.20 tv.example"));
    api.http("b", base + "/missing.m3u");
    JSONObject bad = Host.await("http", "\"b\"", 1).get(0);
    assertFalse(bad.getBoolean("ok"));
    // A 404 gives ok false and err "HTTP 404".
    assertEquals("HTTP 404", bad.getString("err"));
  }

  @Test
  public void antiBlockResolvesThroughDohCachesMissesAndPersists() throws Exception {
    NativeApi api = Host.api(Host.start().get());
    api.antiBlock(true);
    api.antiBlockConfig(config("always"));
    // The name is looked up in upper case and still resolves to the DoH answer.
    assertEquals("198.51.100.20", Net.CLIENT.dns().lookup("TV.example").get(0).getHostAddress());
    JSONObject st = new JSONObject(api.antiBlockStats());
    assertTrue(st.getBoolean("enabled"));
    assertEquals("localhost", st.getString("lastEndpoint"));
    long hits = st.getLong("dohHits"), failures = st.getLong("dohFailures");
    Net.CLIENT.dns().lookup("tv.example"); // cached
    // A repeat lookup is served from the cache, so dohHits does not grow.
    assertEquals(hits, new JSONObject(api.antiBlockStats()).getLong("dohHits"));
    for (int i = 0; i < 2; i++) {
      try { Net.CLIENT.dns().lookup("nx.example"); fail(); } catch (UnknownHostException expected) {}
    }
    // The second miss came from the negative cache, without asking DoH.
    assertEquals(failures + 1, new JSONObject(api.antiBlockStats()).getLong("dohFailures"));

    api.antiBlock(false);
    Context app = RuntimeEnvironment.getApplication();
    // Turning anti-block off is saved in the "antiblock" preferences as on = false.
    assertFalse(app.getSharedPreferences("antiblock", 0).getBoolean("on", true));
    assertEquals("127.0.0.1", Net.CLIENT.dns().lookup("localhost").get(0).getHostAddress()); // straight to the system
    // After a restart the user switch stays off, and the mode from the config stays "always".
    st = new JSONObject(Host.api(Host.start().get()).antiBlockStats()); // the app started again
    assertFalse(st.getBoolean("user"));
    assertEquals("always", st.getString("mode"));
  }

  @Test
  public void systemLanAnswerStaysUsableWhenDohHasNoSuchName() throws Exception {
    NativeApi api = Host.api(Host.start().get());
    api.antiBlock(true);
    api.antiBlockConfig(config("fallback"));
    for (int i = 0; i < 2; i++) assertEquals("127.0.0.1", Net.CLIENT.dns().lookup("localhost").get(0).getHostAddress());
  }

  @Test
  public void savedConfigIsReadAtStart() throws Exception {
    // A saved remote config is applied at start: here it turns off both the remote flag and the
    // resolver.
    RuntimeEnvironment.getApplication().getSharedPreferences("antiblock", 0).edit()
        .putString("remote", "{\"anti_bloqueio\":false,\"dns_config\":{\"mode\":\"off\"}}").commit();
    JSONObject st = new JSONObject(Host.api(Host.start().get()).antiBlockStats());
    assertFalse(st.getBoolean("remote"));
    assertEquals("off", st.getString("mode"));
    assertFalse(st.getBoolean("enabled"));
  }

  @Test
  public void threeFailuresOpenTheCircuitAndTheNextEndpointAnswers() throws Exception {
    AtomicInteger dials = new AtomicInteger();
    try (ServerSocket broken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      Thread t = new Thread(() -> {
        // The fake endpoint accepts each connection and closes it at once, counting every dial.
        try { for (;;) try (Socket s = broken.accept()) { dials.incrementAndGet(); } } catch (Exception closed) {}
      });
      t.start();
      NativeApi api = Host.api(Host.start().get());
      api.antiBlock(true);
      api.antiBlockConfig(config("always", "https://127.0.0.1:" + broken.getLocalPort() + "/dns-query"));
      for (String name : new String[] {"tv.example", "cdn.tv.example", "epg.tv.example"}) {
        assertTrue(Net.CLIENT.dns().lookup(name).get(0).getHostAddress().startsWith("198.51.100."));
      }
      int opened = dials.get();
      // At least three dials reached the broken endpoint while the next endpoint, the StandIn DoH,
      // answered all three names.
      assertTrue(opened >= 3);
      api.antiBlockConfig(config("always", "https://127.0.0.1:" + broken.getLocalPort() + "/dns-query")); // clears the cache
      assertEquals("198.51.100.20", Net.CLIENT.dns().lookup("tv.example").get(0).getHostAddress());
      // No new dial was made: the circuit, opened by three failures, skipped the broken endpoint.
      assertEquals(opened, dials.get()); // the open circuit skipped the broken endpoint
      assertEquals("localhost", new JSONObject(api.antiBlockStats()).getString("lastEndpoint"));
    }
  }
}
