package com.ralbezo.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.List;

/**
 * Bridge exposed to the WebView.
 *
 * Lets the page launch external players, enumerate installed players and
 * close the app.
 */
class AndroidHost {
    private final Activity act;
    AndroidHost(Activity a) { act = a; }

    /** Explicitly finish the whole task. */
    @JavascriptInterface
    public void exit() {
        // Finishing must happen on the UI thread, and it removes the task from recents as well.
        act.runOnUiThread(() -> act.finishAndRemoveTask());
    }

    /** Open a URL in whatever app handles it, usually the default browser.
     *  Returns false when no app can handle it. */
    @JavascriptInterface
    public boolean openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the target open in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { act.startActivity(i); return true; }
        catch (android.content.ActivityNotFoundException e) { return false; }
    }

    /** JSON array of installed apps that can play video -> [{id,name}] */
    @JavascriptInterface
    public String listPlayers() {
        android.content.pm.PackageManager pm = act.getPackageManager();
        Intent probe = new Intent(Intent.ACTION_VIEW);
        // The probe URL only needs a scheme and a video MIME type so the resolver returns apps
        // that handle video; it is never opened.
        probe.setDataAndType(Uri.parse("http://localhost/video.ts"), "video/*");
        List<android.content.pm.ResolveInfo> apps =
                pm.queryIntentActivities(probe, 0);
        org.json.JSONArray arr = new org.json.JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (android.content.pm.ResolveInfo ri : apps) {
            String pkg = ri.activityInfo.packageName;
            // Skip this app itself and any package already listed, since one package can expose
            // several activities that handle video.
            if (pkg.equals(act.getPackageName()) || !seen.add(pkg)) continue;
            // An entry that fails to serialise is skipped, not the whole list.
            try { arr.put(new org.json.JSONObject()
                              .put("id", pkg).put("name", String.valueOf(ri.loadLabel(pm)))); }
            catch (Exception ignored) {}
        }
        return arr.toString();
    }

    /** Open a URL in a video player, optionally a specific one by package. */
    @JavascriptInterface
    public void play(String url, String player, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // With a package set, only that player may answer; if it is missing, the launch fails
        // silently in the catch below.
        if (player != null && !player.isEmpty()) intent.setPackage(player);
        intent.putExtra("title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // JavascriptInterface methods are not called on the UI thread; start the
        // activity from it.
        act.runOnUiThread(() -> {
            try {
                act.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
            }
        });
    }
}
