package com.ralbezo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's part: what a device gives the app (a WebView provider), and the page's view of it. */
final class Host {
  private Host() {}

  /** Starts MainActivity as Android does. */
  static ActivityController<MainActivity> start() {
    PackageInfo pi = new PackageInfo();
    pi.packageName = "com.google.android.webview";
    pi.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(pi);
    Page.evaluated.clear();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static NativeApi api(MainActivity a) {
    return (NativeApi) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("APNative");
  }

  static AndroidHost host(MainActivity a) {
    return (AndroidHost) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("AndroidHost");
  }

  /** Anti-block config pointing at the DoH stand-in; the default endpoints' hosts go to this machine too. */
  static String antiBlockConfig(int dohPort, String mode, String... endpoints) {
    String eps = "\"https://localhost:" + dohPort + "/dns-query\"";
    for (String e : endpoints) eps = "\"" + e + "\"," + eps;
    return "{\"doh_url\":" + eps.split(",")[0] + ",\"doh_fallback\":[" + eps + "],\"dns_config\":{\"mode\":\"" + mode + "\","
        + "\"bootstrap\":[{\"host\":\"localhost\",\"ips\":[\"127.0.0.1\"]},{\"host\":\"cloudflare-dns.com\",\"ips\":[\"127.0.0.1\"]},"
        + "{\"host\":\"dns.google\",\"ips\":[\"127.0.0.1\"]}]}}";
  }

  /** Runs what is due on the main thread, after the given time. */
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The JavaScript that reached the page, oldest first. */
  static List<String> js() { return new ArrayList<>(Page.evaluated); }

  /** The events the page got as window.__apn(type, payload): the payloads of one type. */
  static List<String> events(String type) {
    List<String> out = new ArrayList<>();
    String head = "window.__apn&&window.__apn(\"" + type + "\",";
    for (String s : js()) if (s.startsWith(head)) out.add(s.substring(head.length(), s.length() - 1));
    return out;
  }

  /** Waits (up to 20 s) until the page has got n events of a type whose payload holds text. */
  static List<JSONObject> await(String type, String text, int n) throws Exception {
    for (int i = 0; i < 400; i++) {
      idle(0);
      List<JSONObject> out = new ArrayList<>();
      for (String e : events(type)) if (e.contains(text)) out.add(new JSONObject(e));
      if (out.size() >= n) return out;
      Thread.sleep(50);
    }
    throw new AssertionError("no " + n + " \"" + type + "\" events with " + text + ": " + events(type));
  }

  /** Calls the page's way: off the main thread, which keeps running meanwhile. */
  static <T> T fromPage(Callable<T> call) throws Exception {
    FutureTask<T> f = new FutureTask<>(call);
    new Thread(f).start();
    while (!f.isDone()) idle(5);
    return f.get();
  }

  /** No service workers here: a controller that does nothing. */
  @Implements(ServiceWorkerController.class)
  public static class Workers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Keeps every script the app runs in the page, not only the last. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> evaluated = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}
