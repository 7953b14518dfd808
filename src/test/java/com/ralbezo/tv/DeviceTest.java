/*
 * Checks the device-facing side of MainActivity under Robolectric. It covers remote keys and Back
 * turned into AP.nav.press calls, window insets sent in dp, the preloader timeout, phone and TV
 * detection, the clipboard, orientation with the system bars, brightness, volume, and launching
 * other apps. Most checks either read the scripts the page received through Host.js or call
 * NativeApi and AndroidHost the way the page does. Calls whose effect is posted to the main thread
 * are followed by Host.idle before the result is checked.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
  /**
   * Gives the last script sent to the page, or the empty string when none has been sent yet.
   */
  private static String last() {
    List<String> js = Host.js();
    return js.isEmpty() ? "" : js.get(js.size() - 1);
  }

  @Test
  public void remoteKeysAndBackReachThePage() {
    MainActivity a = Host.start().get();
    int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN,
        KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD};
    // GUIDE and INFO both map to "info", so keys has one entry per code, with "info" appearing
    // twice.
    String[] keys = {"playpause", "chup", "chdown", "info", "info", "menu", "ff"};
    for (int i = 0; i < codes.length; i++) {
      assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codes[i])));
      assertTrue(last().endsWith("AP.nav.press('" + keys[i] + "')"));
      int seen = Host.js().size();
      // The key-up is still reported as handled, yet it produces no script; only the key-down
      // reaches the page.
      assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codes[i]))); // consumed, not sent
      assertEquals(seen, Host.js().size());
    }
    int seen = Host.js().size();
    // A D-pad key sends no script at all.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    assertEquals(seen, Host.js().size());
    // Back needs both the down and the up before 'back' reaches the page, and the activity must
    // not finish.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(last().endsWith("AP.nav.press('back')"));
    assertFalse(a.isFinishing());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void insetsReachThePageInDpOnlyWhenChanged() {
    MainActivity a = Host.start().get();
    View wv = a.getBridge().getWebView();
    WindowInsetsCompat in = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 49)).build();
    // At xhdpi one dp is two pixels: 72 px at the top gives 36, and 49 px at the bottom gives
    // 24.5, which is sent as 25.
    ViewCompat.dispatchApplyWindowInsets(wv, in);
    assertEquals("window.__apInsets&&__apInsets({\"t\":36,\"b\":25})", last());
    assertEquals("{\"t\":36,\"b\":25}", Host.api(a).insets());
    int seen = Host.js().size();
    // Sending the same insets again produces nothing, because only a change is forwarded.
    ViewCompat.dispatchApplyWindowInsets(wv, in);
    assertEquals(seen, Host.js().size());
  }

  @Test
  public void preloaderGoesOnReadyOrAfterThirtySeconds() {
    MainActivity a = Host.start().get();
    ViewGroup root = a.findViewById(android.R.id.content);
    // The preloader is the last child of the content root, so it sits above the page.
    View pre = root.getChildAt(root.getChildCount() - 1);
    Host.api(a).ready();
    // After ready() it is removed within 300 ms.
    Host.idle(300);
    assertNull(pre.getParent());

    a = Host.start().get();
    root = a.findViewById(android.R.id.content);
    pre = root.getChildAt(root.getChildCount() - 1);
    // Without ready() it is still there at 29 s and is gone by 30.5 s.
    Host.idle(29000);
    assertNotNull(pre.getParent());
    Host.idle(1500);
    assertNull(pre.getParent());
  }

  @Test
  public void phoneFacts() {
    // Reporting a touchscreen makes the device count as a phone.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    NativeApi api = Host.api(Host.start().get());
    assertEquals("1", api.version());
    assertTrue(api.isPhone());
    assertFalse(api.isTv());
  }

  @Test
  @Config(qualifiers = "television")
  public void tvFacts() {
    NativeApi api = Host.api(Host.start().get());
    assertFalse(api.isPhone());
    assertTrue(api.isTv());
  }

  @Test
  public void clipboardText() throws Exception {
    MainActivity a = Host.start().get();
    NativeApi api = Host.api(a);
    // fromPage runs the call off the main thread while the main looper keeps running; with nothing
    // copied yet, the answer is empty.
    assertEquals("", Host.fromPage(api::clipboard));
    ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("code", "ABCD-1234"));
    assertEquals("ABCD-1234", Host.fromPage(api::clipboard));
  }

  private static boolean barsShown(MainActivity a) {
    // Reads the status bar visibility from the decor view's current insets.
    return a.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
  }

  @Test
  public void phoneOrientationLocksAndHidesBarsOnlyInLandscape() {
    MainActivity a = Host.start().get();
    NativeApi api = Host.api(a);
    api.orientation("landscape");
    Host.idle(0);
    // Landscape uses the sensor landscape lock and hides the bars.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    assertFalse(barsShown(a));
    api.orientation("auto");
    Host.idle(0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.getRequestedOrientation());
    assertTrue(barsShown(a));
    // Of two quick calls, only the last, portrait, holds after idling, and the bars come back.
    api.orientation("landscape");
    api.orientation("portrait");
    Host.idle(0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
    assertTrue(barsShown(a));
  }

  @Test
  @Config(qualifiers = "television")
  public void tvIgnoresOrientation() {
    MainActivity a = Host.start().get();
    Host.api(a).orientation("landscape");
    Host.idle(0);
    // On a TV the request is ignored and the orientation stays unspecified.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
  }

  @Test
  public void brightnessReadsSetsClampsAndRestores() {
    MainActivity a = Host.start().get();
    NativeApi api = Host.api(a);
    Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
    // With the system brightness at 51 of 255, a negative argument reads back 51 / 255 = 0.2.
    assertEquals(0.2f, api.brightness(-1), 0.001);
    // The value asked for is returned as given, but the window receives it clamped to 1.
    assertEquals(1.5f, api.brightness(1.5f), 0);
    Host.idle(0);
    assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
    api.brightness(0);
    Host.idle(0);
    // Zero is raised to a floor of 0.02.
    assertEquals(0.02f, api.brightness(-1), 0);
    api.brightness(-2);
    Host.idle(0);
    // -2 resets the window to -1, the system default, so reading gives 0.2 again.
    assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
    assertEquals(0.2f, api.brightness(-1), 0.001);
  }

  @Test
  public void volumeSetsAndReadsTheMusicStream() {
    MainActivity a = Host.start().get();
    NativeApi api = Host.api(a);
    AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    float half = api.volume(0.5f);
    // 0.5 becomes Math.round(0.5 * max) volume steps, and the returned value is those steps
    // divided by max.
    assertEquals(Math.round(0.5f * max), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals((float) Math.round(0.5f * max) / max, half, 0.0001);
    assertEquals(half, api.volume(-1), 0);
    // 3 clamps to full volume, which is returned as 1.
    assertEquals(1f, api.volume(3), 0);
  }

  @Test
  public void otherAppsListPlayOpenAndExit() throws Exception {
    MainActivity a = Host.start().get();
    PackageManager pm = a.getPackageManager();
    IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
    video.addDataType("video/*");
    video.addDataScheme("http");
    // Registers four video-capable activities: two in one package and one in this app's own
    // package.
    for (String c : new String[] {"org.player.one/.Main", "org.player.one/.Other", "org.player.two/.Play", a.getPackageName() + "/.Self"}) {
      ComponentName cn = ComponentName.unflattenFromString(c);
      shadowOf(pm).addActivityIfNotPresent(cn);
      shadowOf(pm).addIntentFilterForActivity(cn, video);
    }
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addDataScheme("http");
    // The browser takes http links but declares no video type.
    web.addCategory(Intent.CATEGORY_DEFAULT);
    ComponentName browser = new ComponentName("org.browser", "org.browser.Web");
    shadowOf(pm).addActivityIfNotPresent(browser);
    shadowOf(pm).addIntentFilterForActivity(browser, web);
    AndroidHost host = Host.host(a);
    JSONArray players = new JSONArray(host.listPlayers());
    // Only two entries come back: one per package, leaving out both the app itself and the
    // browser.
    assertEquals(2, players.length());
    assertEquals("org.player.one", players.getJSONObject(0).getString("id"));
    assertEquals("org.player.two", players.getJSONObject(1).getString("id"));

    host.play("http://localhost/live/1.ts", "org.player.two", "Canal Um");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("video/*", i.getType());
    assertEquals("org.player.two", i.getPackage());
    assertEquals("Canal Um", i.getStringExtra("title"));

    // With checkActivities on, starting an intent that nothing resolves fails, so openUrl answers
    // false for the market link and true for the http link the browser takes.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertFalse(host.openUrl("market://details?id=x"));
    assertTrue(host.openUrl("http://localhost/video.ts"));
    assertEquals("http://localhost/video.ts", shadowOf(a).getNextStartedActivity().getDataString());

    host.exit();
    assertTrue(a.isFinishing());
  }
}
