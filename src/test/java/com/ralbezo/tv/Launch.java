/*
 * Starts the app against StandIn servers, with anti-block in fallback mode pointed at their DoH
 * server. It then prints what the page would see: the two JavaScript interfaces, the device facts,
 * whether the preloader shows its logo, a catalog load with its three ready events, the vod
 * categories and the anti-block statistics. It asserts nothing; it only prints.
 */
package com.ralbezo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

/**
 * Starts the app in its host here, against the stand-in servers, and prints what the page would
 * find. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    StandIn servers = StandIn.start(Paths.get("stubs/data"), 0, 0);
    MainActivity a = Host.start().get();
    WebView wv = a.getBridge().getWebView();
    NativeApi api = Host.api(a);
    api.antiBlockConfig(Host.antiBlockConfig(servers.dohPort(), "fallback"));
    ViewGroup root = a.findViewById(android.R.id.content);
    System.out.println("APNative: " + shadowOf(wv).getJavascriptInterface("APNative").getClass().getName());
    System.out.println("AndroidHost: " + shadowOf(wv).getJavascriptInterface("AndroidHost").getClass().getName());
    System.out.println("version(): " + api.version() + "  isPhone(): " + api.isPhone() + "  isTv(): " + api.isTv());
    // The preloader counts as shown when the root's last child holds a column whose first child is
    // an ImageView with a drawable.
    System.out.println("preloader shown: " + (root.getChildAt(root.getChildCount() - 1) instanceof ViewGroup overlay
        && overlay.getChildAt(0) instanceof ViewGroup col && col.getChildAt(0) instanceof ImageView logo
        && logo.getDrawable() != null));
    System.out.println("catLoad: " + api.catLoad("{\"pl\":\"demo\",\"server\":\"http://localhost:" + servers.httpPort()
        + "\",\"user\":\"demo\",\"pass\":\"secret\"}"));
    for (Object e : Host.await("catalog", "\"ready\"", 3)) System.out.println("event catalog: " + e);
    System.out.println("catQuery cats vod: " + api.catQuery("{\"op\":\"cats\",\"pl\":\"demo\",\"sec\":\"vod\"}"));
    System.out.println("antiBlockStats(): " + api.antiBlockStats());
    servers.stop();
  }
}
