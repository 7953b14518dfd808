/*
 * Robolectric tests that drive the native video player the way the page does, by sending
 * NativeApi.player commands with JSON arguments, then reading the playerState JSON and the
 * "player" events that Host records. ShadowMediaPlayer supplies each stream's duration,
 * preparation delay or failure, and tests let time pass with Host.idle before each check. The
 * Media shadow keeps the header map given to setDataSource, so tests can see the headers taken
 * from the URL. The Activity lifecycle test checks how pause and resume on the activity interact
 * with a pause the page asked for.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.Media.class)
public class PlayerTest {
  static final String URL = "http://localhost/live/1.ts";

  @Test
  public void pageOpensPausesSeeksPlaysAndStops() throws Exception {
    // MediaInfo(60000, 100) gives a 60 s stream whose preparation takes 100 ms, so right after
    // opening the state is still loading and it is playing after 200 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 100));
    NativeApi api = Host.api(Host.start().get());
    // Request headers follow a "|" after the URL, form-encoded, so Box%2F1.0 must reach the player
    // as Box/1.0.
    api.player("open", "{\"url\":\"" + URL + "|User-Agent=Box%2F1.0&Referer=http%3A%2F%2Fsite%2F\"}");
    Host.idle(0);
    assertEquals("loading", state(api).getString("state"));
    assertEquals("Box/1.0", Media.headers.get("User-Agent"));
    assertEquals("http://site/", Media.headers.get("Referer"));
    Host.idle(200);
    assertEquals("playing", state(api).getString("state"));
    assertEquals(60000, state(api).getLong("dur"));
    api.player("pause", null);
    // Seeking while paused must not restart playback: after it, the state stays paused and pos
    // reads exactly the sought 30000.
    api.player("seek", "{\"pos\":30000}");
    Host.idle(100);
    assertEquals("paused", state(api).getString("state"));
    assertEquals(30000, state(api).getLong("pos"));
    api.player("play", "");
    // From 30000, 2000 ms of playing would reach 32000, and the 31500 bound leaves 500 ms of slack
    // for clock steps.
    Host.idle(2000);
    assertTrue(state(api).getLong("pos") >= 31500); // kept current while playing
    api.player("stop", "{}");
    Host.idle(0);
    assertEquals("idle", state(api).getString("state"));
    List<String> states = new ArrayList<>();
    for (String e : Host.events("player")) states.add(new JSONObject(e).getString("state"));
    // One event goes out per state change; the seek while paused adds none, so pause and play give
    // exactly one paused and one playing entry.
    assertEquals(List.of("loading", "playing", "paused", "playing", "idle"), states);
  }

  @Test
  public void failingUrlGivesErrorWithMessage() throws Exception {
    // addException makes setDataSource throw this IOException, and its message must come back as
    // the state's msg.
    ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
    NativeApi api = Host.api(Host.start().get());
    api.player("open", "{\"url\":\"" + URL + "\"}");
    Host.idle(0);
    assertEquals("error", state(api).getString("state"));
    assertEquals("unreachable", state(api).getString("msg"));
    // The first recorded event is already error, so no loading event goes out when the data source
    // fails.
    assertEquals("error", new JSONObject(Host.events("player").get(0)).getString("state"));
  }

  @Test
  public void activityPauseAndResumeFollowPlayback() throws Exception {
    // A preparation delay of 0 lets playback start within the 10 ms idle below.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    ActivityController<MainActivity> c = Host.start();
    NativeApi api = Host.api(c.get());
    api.player("open", "{\"url\":\"" + URL + "\"}");
    Host.idle(10);
    // With no "|" header suffix the player still sends VideoPlayer.UA as the User-Agent.
    assertEquals(VideoPlayer.UA, Media.headers.get("User-Agent"));
    // Pausing the activity pauses playback, and resuming it resumes playback only because the page
    // had not paused it.
    c.pause();
    Host.idle(0);
    assertEquals("paused", state(api).getString("state"));
    c.resume();
    Host.idle(0);
    assertEquals("playing", state(api).getString("state"));
    // A video the page paused stays paused through the lifecycle.
    api.player("pause", "{}");
    c.pause().resume();
    Host.idle(0);
    assertEquals("paused", state(api).getString("state"));
  }

  /**
   * Parses a fresh snapshot on every call, so each assertion sees the state at that moment.
   */
  private static JSONObject state(NativeApi api) throws Exception {
    return new JSONObject(api.playerState());
  }

  /** The device's media player, which also keeps the request headers it was given. */
  @Implements(MediaPlayer.class)
  public static class Media extends ShadowMediaPlayer {
    /**
     * Static so tests can read it without a handle on the shadow; it holds the map from the latest
     * setDataSource call and is not reset between tests.
     */
    static Map<String, String> headers;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> h) throws IOException {
      // Recorded before calling super, which throws when the test registered an exception, so the
      // headers are kept in that case too.
      headers = h;
      super.setDataSource(context, uri, h);
    }
  }
}
