package com.ralbezo.tv;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

// Runs JavaScript in the WebView on the main thread.
class Js {
  private final WebView web;
  private final Handler main = new Handler(Looper.getMainLooper());

  Js(WebView web) { this.web = web; }

  // Safe from any thread; delivered via window.__apn.
  void emit(String type, String payloadJson) {
    // payloadJson is spliced in unquoted and must already be a JS expression. The guard makes the
    // call a no-op until the page defines __apn.
    String js = "window.__apn&&window.__apn(" + JSONObject.quote(type) + "," + payloadJson + ")";
    // evaluateJavascript must run on the main thread. Calls from other threads are posted and run
    // later.
    if (Looper.myLooper() == Looper.getMainLooper()) web.evaluateJavascript(js, null);
    else main.post(() -> web.evaluateJavascript(js, null));
  }

  void run(String js) {
    if (Looper.myLooper() == Looper.getMainLooper()) web.evaluateJavascript(js, null);
    else main.post(() -> web.evaluateJavascript(js, null));
  }
}
