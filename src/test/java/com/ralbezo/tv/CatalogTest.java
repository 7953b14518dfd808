/*
 * Drives the catalog through the same NativeApi calls the page makes, against a StandIn HTTP
 * server serving stubs/data. Each test loads a playlist with catLoad, either as Xtream credentials
 * or as an M3U URL. It then waits on "catalog" events through Host.await before calling catQuery,
 * because building runs in the background and only those events say when a section is ready.
 * Queries answer JSON text, and the tests compare either the exact text or the xid column pulled
 * out by xids.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;

import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
  private StandIn server;
  private NativeApi api;
  private String base;

  @Before
  public void up() throws Exception {
    // Each test gets a fresh server, stopped again in down, so a test that stops it early leaves
    // nothing behind for the next one.
    server = StandIn.start(Paths.get("stubs/data"), 0, 0);
    base = "http://localhost:" + server.httpPort();
    api = Host.api(Host.start().get());
    // Anti-block is off here, so names go to the system resolver rather than the DoH path that
    // NetTest covers.
    api.antiBlock(false);
  }

  @After
  public void down() { server.stop(); }

  /**
   * more is spliced in just before the closing brace, so it must start with a comma, as
   * ",\"force\":true" does.
   */
  private String xtream(String pl, String pass, String more) {
    return api.catLoad("{\"pl\":\"" + pl + "\",\"server\":\"" + base + "/\",\"user\":\"demo\",\"pass\":\"" + pass + "\"" + more + "}");
  }

  private String q(String json) { return api.catQuery(json); }

  @Test
  public void xtreamLoadBuildsLiveFirstThenVodAndSeries() throws Exception {
    JSONObject info = new JSONObject(xtream("x", "secret", ""));
    assertTrue(info.getJSONObject("live").getBoolean("busy"));
    // Three ready events arrive, one per section, and the first names live, which is built before
    // vod and series.
    List<JSONObject> ready = Host.await("catalog", "\"ready\"", 3);
    assertEquals("live", ready.get(0).getString("sec"));
    info = new JSONObject(q("{\"op\":\"info\",\"pl\":\"x\"}"));
    assertEquals(3, info.getJSONObject("live").getInt("n"));
    assertEquals(4, info.getJSONObject("vod").getInt("n"));
    assertEquals(2, info.getJSONObject("series").getInt("n"));
    assertFalse(info.getJSONObject("vod").getBoolean("busy"));
    // Within maxAge nothing is rebuilt; force rebuilds.
    assertFalse(new JSONObject(xtream("x", "secret", "")).getJSONObject("live").getBoolean("busy"));
    // Host.await counts every event since the activity started, so after the forced rebuild it
    // waits for six ready events: three from the first build plus three new ones.
    assertTrue(new JSONObject(xtream("x", "secret", ",\"force\":true")).getJSONObject("live").getBoolean("busy"));
    Host.await("catalog", "\"ready\"", 6);
  }

  @Test
  public void wrongCredentialsGiveNoItemsAndDeadServerGivesErrors() throws Exception {
    // Credentials the server refuses still end in events, each with n of 0, rather than in errors.
    xtream("w", "wrong", "");
    for (JSONObject e : Host.await("catalog", "\"w\"", 3)) assertEquals(0, e.getInt("n"));
    assertEquals("[]", q("{\"op\":\"cats\",\"pl\":\"w\",\"sec\":\"vod\"}"));
    // With the server gone the load cannot connect, so the error event must name the playlist and
    // carry a message other than the text "null".
    server.stop();
    xtream("d", "secret", "");
    List<JSONObject> err = Host.await("catalog", "\"error\"", 3);
    assertEquals("d", err.get(0).getString("pl"));
    assertNotEquals("null", err.get(0).getString("msg"));
  }

  @Test
  public void m3uSplitsChannelsMoviesAndSeriesKeepingHeaders() throws Exception {
    api.catLoad("{\"pl\":\"m\",\"url\":\"" + base + "/playlist.m3u\"}");
    List<JSONObject> ready = Host.await("catalog", "\"ready\"", 3);
    // The M3U yields two channels, two movies and one series, and at least one progress event
    // reaches 100 percent.
    assertEquals(List.of(2, 2, 1), List.of(ready.get(0).getInt("n"), ready.get(1).getInt("n"), ready.get(2).getInt("n")));
    assertTrue(Host.events("catalog").stream().anyMatch(e -> e.contains("\"pct\":100")));
    JSONArray live = new JSONArray(q("{\"op\":\"live\",\"pl\":\"m\"}"));
    // [xid,num,name,cat,icon,epg,archive,url]
    assertEquals("um.pt", live.getJSONArray(0).getString(5));
    assertEquals(3, live.getJSONArray(0).getInt(6));
    // Per-channel request headers from the playlist stay on the URL after '|', URL-encoded, in the
    // url|Key=value&Key=value form that VideoPlayer.open splits.
    assertEquals("http://localhost/live/demo/secret/102.ts|User-Agent=Box%2F1.0+%28TV%29&Referer=http%3A%2F%2Flocalhost%2Fportal%2F",
        live.getJSONArray(1).getString(7));
    JSONArray movies = new JSONArray(q("{\"op\":\"page\",\"pl\":\"m\",\"sec\":\"vod\",\"cat\":\"m0\",\"lim\":9,\"off\":0}"));
    assertEquals("mkv", movies.getJSONArray(1).getString(4));
    assertEquals(2019, movies.getJSONArray(0).getInt(6));
    JSONArray series = new JSONArray(q("{\"op\":\"cats\",\"pl\":\"m\",\"sec\":\"series\"}"));
    assertEquals("Séries", series.getJSONArray(0).getString(1));
    // Episode rows are [season, episode, name, url, cover]; "S02 E01", with its space, still
    // parses as season 2, episode 1.
    assertEquals("[[1,1,\"A Casa S01E01\",\"http://localhost/series/demo/secret/3011.mp4\",\"http://localhost/cover/301.jpg\"],"
        + "[1,2,\"A Casa S01E02\",\"http://localhost/series/demo/secret/3012.mp4\",null],"
        + "[2,1,\"A Casa S02 E01\",\"http://localhost/series/demo/secret/3021.mp4\",null]]",
        q("{\"op\":\"eps\",\"pl\":\"m\",\"sec\":\"series\",\"xid\":1}"));
    // The gzipped copy reads the same; a file that is no playlist is refused.
    api.catLoad("{\"pl\":\"g\",\"url\":\"" + base + "/playlist.m3u.gz\"}");
    api.catLoad("{\"pl\":\"n\",\"url\":\"" + base + "/hosts\"}");
    assertEquals(2, Host.await("catalog", "\"g\",\"sec\":\"vod\",\"state\":\"ready\"", 1).get(0).getInt("n"));
    // Each of these awaits matches a single event by playlist, section and state together.
    assertEquals("not-m3u", Host.await("catalog", "\"n\",\"sec\":\"live\",\"state\":\"error\"", 1).get(0).getString("msg"));
  }

  @Test
  public void queriesFilterAndSort() throws Exception {
    xtream("x", "secret", "");
    Host.await("catalog", "\"ready\"", 3);
    String v = "{\"pl\":\"x\",\"sec\":\"vod\",";
    // Vod category rows are [id, name, count].
    assertEquals("[[\"c10\",\"Filmes\",3],[\"c11\",\"Infantil\",1]]", q(v + "\"op\":\"cats\"}"));
    // Excluding xid 202 leaves two of the three titles in c10.
    assertEquals("2", q(v + "\"op\":\"count\",\"cat\":\"c10\",\"ex\":[202]}"));
    assertEquals("2", q(v + "\"op\":\"pos\",\"cat\":\"c10\",\"xid\":203}"));
    // pos is the index of an xid within the chosen order: 203 is third by default but first when
    // sorted az.
    assertEquals("0", q(v + "\"op\":\"pos\",\"cat\":\"c10\",\"xid\":203,\"sort\":\"az\"}"));
    assertEquals("2", q(v + "\"op\":\"pos\",\"cat\":\"c10\",\"xid\":201,\"sort\":\"new\"}"));
    assertEquals("[203,201]", xids(q(v + "\"op\":\"page\",\"cat\":\"c10\",\"lim\":2,\"off\":0,\"sort\":\"az\"}")));
    // With lim 2 and off 1 under sort new, the page skips the newest title and returns the next
    // two.
    assertEquals("[203,201]", xids(q(v + "\"op\":\"page\",\"cat\":\"c10\",\"lim\":2,\"off\":1,\"sort\":\"new\"}")));
    assertEquals("[201,202]", xids(q(v + "\"op\":\"page\",\"cat\":\"c10\",\"lim\":5,\"off\":0,\"ex\":[203]}")));
    // Hidden categories are bound only where the query filters by them.
    assertEquals("[201,202]", xids(q(v + "\"op\":\"page\",\"cat\":\"c10\",\"lim\":2,\"off\":0,\"hide\":[\"c11\"]}")));
    assertEquals("3", q(v + "\"op\":\"count\",\"cat\":\"c10\",\"hide\":[\"c11\"]}"));
    assertEquals("[202,201]", xids(q(v + "\"op\":\"top\",\"lim\":2,\"hide\":[\"c11\"]}")));
    assertEquals("[201,203]", xids(q(v + "\"op\":\"same\",\"cat\":\"c10\",\"xid\":202,\"lim\":5}")));
    // latest with c10 hidden leaves only 204, the one title in c11.
    assertEquals("[204]", xids(q(v + "\"op\":\"latest\",\"lim\":2,\"hide\":[\"c10\"]}")));
    // Leading and trailing spaces, case and accents are all ignored: " CAFE " finds "Café da Manhã
    // (2019)".
    assertEquals("[201]", xids(q(v + "\"op\":\"search\",\"q\":\" CAFE \",\"lim\":9}")));
    assertEquals("2", q(v + "\"op\":\"searchCount\",\"q\":\"a\"}"));
    // The rows come back as [201,204] although the request asked for 204 first, so the request
    // order is not kept.
    assertEquals("[201,204]", xids(q(v + "\"op\":\"ids\",\"ids\":[204,201]}")));
    // xid,name,icon,cat,ext,rating,year,added,url
    assertEquals("[[201,\"Café da Manhã (2019)\",\"http://localhost/cover/201.jpg\",\"c10\",\"mp4\",7.5,2019,1700001000,null]]",
        q(v + "\"op\":\"ids\",\"ids\":[201]}"));
    assertEquals(2021, new JSONArray(q("{\"pl\":\"x\",\"sec\":\"series\",\"op\":\"ids\",\"ids\":[301]}")).getJSONArray(0).getInt(6));
    // xid,num,name,cat,icon,epg,archive,url
    assertTrue(q("{\"pl\":\"x\",\"op\":\"live\"}").startsWith("[[101,1,\"Canal Um\",\"c1\",\"http://localhost/logo/um.png\",\"um.pt\",7,null],"));
    // An unknown playlist and unparsable JSON both answer the text "null" rather than throwing.
    assertEquals("null", q("{\"pl\":\"none\",\"op\":\"cats\"}"));
    assertEquals("null", q("{not json"));
  }

  /**
   * Keeps only the first column, the xid, of each row, so tests can compare orders compactly.
   */
  private static String xids(String rows) throws Exception {
    JSONArray a = new JSONArray(rows), out = new JSONArray();
    for (int i = 0; i < a.length(); i++) out.put(a.getJSONArray(i).getLong(0));
    return out.toString();
  }
}
