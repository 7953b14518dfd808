package com.ralbezo.tv;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class NativeApi {
  // System bar insets as JSON, set elsewhere and read by the web side.
  static volatile String insets = "{\"t\":0,\"b\":0}";

  private final Context ctx;
  private final VideoPlayer video;
  private final Catalog catalog;
  private final Js js;
  private final Preloader preloader;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Two worker threads serve http(); further requests wait in the queue.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(2);

  NativeApi(Context ctx, VideoPlayer video, Catalog catalog, Js js, Preloader preloader) {
    this.ctx = ctx; this.video = video; this.catalog = catalog; this.js = js; this.preloader = preloader;
  }

  // Bridge version for the web side.
  @JavascriptInterface
  public String version() { return "1"; }

  // Current clipboard text, read on the main thread with a 1 s timeout;
  // empty if unavailable.
  @JavascriptInterface
  public String clipboard() {
    // A one-element array lets the posted lambda hand its result back.
    final String[] out = {""};
    CountDownLatch latch = new CountDownLatch(1);
    main.post(() -> {
      try {
        ClipboardManager cm =
          (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
          CharSequence text = clip.getItemAt(0).coerceToText(ctx);
          if (text != null) out[0] = text.toString();
        }
      } catch (RuntimeException ignored) {}
      latch.countDown();
    });
    // @JavascriptInterface calls arrive off the main thread, so waiting here doesn't block the
    // post. On timeout or interrupt, "" is returned even if the read completes later.
    try { latch.await(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    return out[0];
  }

  // Web first-paint reached interactivity -> drop the native preloader
  @JavascriptInterface
  public void ready() { preloader.hide(); }

  // Handheld (phone, not TV)
  @JavascriptInterface
  public boolean isPhone() { return MainActivity.isPhone(ctx); }

  @JavascriptInterface
  public void antiBlock(boolean on) { AntiBlock.INSTANCE.setUserOn(on); }

  // Remote anti-block configuration as JSON
  @JavascriptInterface
  public void antiBlockConfig(String json) {
    try { AntiBlock.INSTANCE.setRemote(new JSONObject(json)); } catch (Exception ignored) {}
  }

  // Anti-block statistics
  @JavascriptInterface
  public String antiBlockStats() { return AntiBlock.INSTANCE.stats(); }

  // Big-screen device: TV UI mode or no touchscreen
  @JavascriptInterface
  public boolean isTv() {
    return (ctx.getResources().getConfiguration().uiMode
      & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
      || !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
  }

  // Phone orientation: "landscape" | "auto" | anything else = portrait
  @JavascriptInterface
  public void orientation(String mode) {
    if (!(ctx instanceof Activity) || !MainActivity.isPhone(ctx)) return;
    final Activity act = (Activity) ctx;
    final int want = "landscape".equals(mode)
      ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      : "auto".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
      : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    main.post(() -> {
      // Only a change of orientation is requested, to avoid redundant reconfiguration.
      if (act.getRequestedOrientation() != want) act.setRequestedOrientation(want);
      // only a landscape-locked player hides the system bars
      MainActivity.videoFull = "landscape".equals(mode);
      if (act instanceof MainActivity) ((MainActivity) act).immersive();
    });
  }

  // Window brightness 0..1 for the app (no system-Settings permission needed);
  // -1 reads the current value, -2 restores the system policy.
  // Returns the current or requested brightness.
  @JavascriptInterface
  public float brightness(float value) {
    if (!(ctx instanceof Activity)) return 0.5f;
    final Activity act = (Activity) ctx;
    if (value == -1f) {
      float cur = act.getWindow().getAttributes().screenBrightness;
      // A negative window value means no app override, so the system setting (0..255) is used.
      // Example: 128 gives about 0.5.
      if (cur >= 0) return cur;
      try {
        int sys = Settings.System.getInt(
          act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        return sys / 255f;
      } catch (Exception e) { return 0.5f; }
    }
    main.post(() -> {
      WindowManager.LayoutParams lp = act.getWindow().getAttributes();
      // Set values are clamped to 0.02..1, so the window never goes fully dark. The return value
      // is the unclamped request.
      lp.screenBrightness = value == -2f ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        : Math.max(0.02f, Math.min(1f, value));
      act.getWindow().setAttributes(lp);
    });
    return value;
  }

  // Get (negative value) or set the media (music) volume 0..1.
  @JavascriptInterface
  public float volume(float value) {
    AudioManager am =
      (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // At least 1, so the division below never divides by zero. Example: max 15, value 0.5 sets
    // round(7.5) = 8 and returns 8/15 ≈ 0.53.
    int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    if (value >= 0) am.setStreamVolume(AudioManager.STREAM_MUSIC,
      Math.round(Math.min(1f, value) * max), 0);
    return (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
  }

  // JSON {"t":..,"b":..}
  @JavascriptInterface
  public String insets() { return insets; }

  // Video commands are dispatched to main and return instantly;
  // state is read back through playerState().
  @JavascriptInterface
  public void player(String op, String args) {
    JSONObject a;
    // A null or empty args string becomes {}. Malformed JSON drops the command silently.
    try { a = new JSONObject(args == null || args.isEmpty() ? "{}" : args); }
    catch (Exception e) { return; }
    main.post(() -> video.command(op, a));
  }

  @JavascriptInterface
  public String playerState() { return video.snapshot; }

  @JavascriptInterface
  public String catLoad(String args) {
    // Any failure returns the string "null".
    try { return catalog.load(new JSONObject(args)); }
    catch (Exception e) { return "null"; }
  }

  @JavascriptInterface
  public String catQuery(String args) {
    try { return catalog.query(new JSONObject(args)); }
    catch (Exception e) { return "null"; }
  }

  // Background GET; the result is emitted to the web as an "http" event.
  @JavascriptInterface
  public void http(String id, String url) {
    io.submit(() -> {
      String payload;
      try {
        payload = "{\"id\":" + JSONObject.quote(id) + ",\"ok\":true,\"body\":" + JSONObject.quote(Net.get(url)) + "}";
      } catch (Exception e) {
        // A null exception message becomes the text "null".
        payload = "{\"id\":" + JSONObject.quote(id) + ",\"ok\":false,\"err\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
      js.emit("http", payload);
    });
  }
}
