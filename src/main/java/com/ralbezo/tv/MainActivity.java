package com.ralbezo.tv;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  // Set while the phone player is locked to landscape; hides the system bars
  static volatile boolean videoFull = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Phones start in portrait; the player can change it via orientation().
    if (isPhone(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    // Plugins must be registered before super.onCreate, which builds the Capacitor bridge.
    registerPlugin(TvPlugin.class);
    super.onCreate(savedInstanceState);
    // Keep the screen on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      // Lets content extend into the display cutout area along the short edges.
      lp.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
    }
    // Phones: content drawn edge-to-edge behind transparent system bars.
    if (isPhone(this)) {
      // Page background behind the bars, fully transparent bars
      getWindow().getDecorView().setBackgroundColor(0xFF130B2C);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
      getWindow().setNavigationBarColor(Color.TRANSPARENT);
      // Android 10+ may paint a contrast scrim over transparent bars — opt out.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        getWindow().setStatusBarContrastEnforced(false);
        getWindow().setNavigationBarContrastEnforced(false);
      }
    }
    // Applied again from onWindowFocusChanged, since bar state can change while the window is
    // unfocused.
    immersive();
    // System back is forwarded to the web navigation as the "back" key.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { press("back"); }
    });
  }

  private void press(String key) {
    if (getBridge() != null)
      getBridge().getWebView().evaluateJavascript(
        "window.AP&&AP.nav&&AP.nav.press&&AP.nav.press('" + key + "')", null);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) immersive();
  }

  // Single source of truth: is this a handheld (phone/small tablet, not TV)
  static boolean isPhone(Context c) {
    Configuration cfg = c.getResources().getConfiguration();
    // 600dp smallest width is the threshold. A television UI mode is never a phone, whatever its
    // size.
    return cfg.smallestScreenWidthDp < 600
        && (cfg.uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
  }

  void immersive() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Phones outside fullscreen video: bars visible with light icons over the
    // dark page. Otherwise bars hidden, shown transiently by swipe.
    if (isPhone(this) && !videoFull) {
      c.setAppearanceLightStatusBars(false);
      c.setAppearanceLightNavigationBars(false);
      c.show(WindowInsetsCompat.Type.systemBars());
      return;
    }
    c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    c.hide(WindowInsetsCompat.Type.systemBars());
  }

  // Remote and media keys are caught at the activity level, so they work even
  // when the WebView isn't focused, and are forwarded to the web navigation.
  // Everything else behaves normally.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int code = event.getKeyCode();
    String key = null;
    switch (code) {
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "playpause"; break;
      case KeyEvent.KEYCODE_MEDIA_PLAY: key = "play"; break;
      case KeyEvent.KEYCODE_MEDIA_PAUSE: key = "pause"; break;
      case KeyEvent.KEYCODE_MEDIA_STOP: key = "stop"; break;
      case KeyEvent.KEYCODE_MEDIA_REWIND: key = "rw"; break;
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: key = "ff"; break;
      case KeyEvent.KEYCODE_CHANNEL_UP: key = "chup"; break;
      case KeyEvent.KEYCODE_CHANNEL_DOWN: key = "chdown"; break;
      case KeyEvent.KEYCODE_INFO: key = "info"; break;
      // GUIDE is deliberately folded into "info".
      case KeyEvent.KEYCODE_GUIDE: key = "info"; break;
      case KeyEvent.KEYCODE_MENU: key = "menu"; break;
    }
    if (key != null && getBridge() != null) {
      // Both down and up events are consumed so the system does not act on them. Only down
      // (including auto-repeat) is forwarded. Without a bridge the key falls through to default
      // handling.
      if (event.getAction() == KeyEvent.ACTION_DOWN) press(key);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
