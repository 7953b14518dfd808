/*
 * Robolectric checks of what MainActivity sets up on start: the WebView carries the APNative and
 * AndroidHost JavaScript interfaces and a transparent background, a preloader with a logo sits on
 * top of the content, and the screen is kept on. A phone is held in sensor portrait with its
 * status bar showing, while the "television" qualifier leaves the orientation unspecified and
 * hides the bars.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void phoneStartBringsUpBridgePluginAndPreloader() {
    MainActivity a = Host.start().get();
    WebView wv = a.getBridge().getWebView();
    assertTrue(shadowOf(wv).getJavascriptInterface("APNative") instanceof NativeApi);
    assertTrue(shadowOf(wv).getJavascriptInterface("AndroidHost") instanceof AndroidHost);
    assertEquals(Color.TRANSPARENT, shadowOf(wv).getBackgroundColor());
    ViewGroup root = a.findViewById(android.R.id.content);
    View top = root.getChildAt(root.getChildCount() - 1);
    // The preloader is the last child added to the content view, and its logo is the first child
    // of its first child, so a change to that nesting breaks this cast chain.
    ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) top).getChildAt(0)).getChildAt(0);
    assertNotNull(logo.getDrawable());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
    assertTrue(a.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test
  @Config(qualifiers = "television")
  public void tvStartHidesBars() {
    MainActivity a = Host.start().get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    assertFalse(a.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }
}
