package com.ralbezo.tv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native video player: a MediaPlayer drawing on a SurfaceView that sits in the content root under
 * the page (the WebView is transparent, so the video shows through it). The page drives it with
 * commands and reads the state back from snapshot; each change of state is also emitted to the
 * page as a "player" event.
 */
class VideoPlayer implements SurfaceHolder.Callback {
    // User-Agent of every native request, and of the player when the URL names none.
    static final String UA = "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private final Js js;
    private final SurfaceView surface;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private MediaPlayer mp;
    private SurfaceHolder holder;
    private boolean prepared, playWhenReady, pausedByLifecycle;
    private long startAt;
    private String state = "idle", msg;

    // JSON read by the page at any time through playerState().
    volatile String snapshot = "{\"state\":\"idle\",\"pos\":0,\"dur\":0}";

    // Refreshes the position while a video plays.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            update(state);
            if ("playing".equals(state)) main.postDelayed(this, 500);
        }
    };

    VideoPlayer(Activity act, ViewGroup root, Js js) {
        this.js = js;
        surface = new SurfaceView(act);
        surface.getHolder().addCallback(this);
        surface.setVisibility(View.GONE); // hidden until a video plays
        // Index 0: under the page and under the Preloader added later.
        root.addView(surface, 0, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setWebView(WebView wv) { web = wv; }

    /** Main thread only. Unknown ops do nothing. */
    void command(String op, JSONObject a) {
        switch (op) {
            case "open": open(a.optString("url"), a.optLong("pos", 0)); break;
            case "play":
                playWhenReady = true;
                if (prepared && !"playing".equals(state)) { mp.start(); update("playing"); }
                break;
            case "pause":
                playWhenReady = false;
                if (prepared && "playing".equals(state)) { mp.pause(); update("paused"); }
                break;
            case "seek":
                if (prepared) { mp.seekTo((int) a.optLong("pos")); update(state); }
                break;
            case "stop":
                close();
                surface.setVisibility(View.GONE);
                // the page takes the keys again
                if (web != null) web.requestFocus();
                update("idle");
                break;
        }
    }

    /** url may carry request headers after '|': url|User-Agent=..&Referer=.. (URL-encoded). */
    private void open(String url, long pos) {
        close();
        msg = null;
        Map<String, String> headers = new HashMap<>();
        int bar = url.indexOf('|');
        if (bar >= 0) {
            for (String kv : url.substring(bar + 1).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) headers.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
            }
            url = url.substring(0, bar);
        }
        if (!headers.containsKey("User-Agent")) headers.put("User-Agent", UA);
        startAt = pos;
        playWhenReady = true;
        surface.setVisibility(View.VISIBLE);
        final MediaPlayer p = new MediaPlayer();
        mp = p;
        p.setOnPreparedListener(m -> {
            prepared = true;
            if (startAt > 0) m.seekTo((int) startAt);
            if (playWhenReady) { m.start(); update("playing"); } else update("paused");
        });
        p.setOnCompletionListener(m -> update("ended"));
        p.setOnSeekCompleteListener(m -> update(state));
        p.setOnErrorListener((m, what, extra) -> {
            fail("media error " + what + "/" + extra);
            return true;
        });
        try {
            if (holder != null) p.setDisplay(holder);
            p.setDataSource(surface.getContext(), Uri.parse(url), headers);
            p.prepareAsync();
            update("loading");
        } catch (Exception e) {
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void fail(String why) {
        close();
        msg = why;
        update("error");
    }

    private void close() {
        main.removeCallbacks(tick);
        prepared = false;
        pausedByLifecycle = false;
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /** Sets the state, refreshes snapshot, and tells the page when the state changed. */
    private void update(String s) {
        boolean changed = !s.equals(state);
        state = s;
        long pos = prepared ? mp.getCurrentPosition() : 0, dur = prepared ? mp.getDuration() : 0;
        try {
            JSONObject o = new JSONObject().put("state", s).put("pos", pos).put("dur", dur);
            if (msg != null && "error".equals(s)) o.put("msg", msg);
            snapshot = o.toString();
        } catch (Exception ignored) {}
        if (!changed) return;
        js.emit("player", snapshot);
        main.removeCallbacks(tick);
        if ("playing".equals(s)) main.postDelayed(tick, 500);
    }

    private static String decode(String v) {
        try { return URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { return v; }
    }

    void onPause() {
        if (prepared && "playing".equals(state)) {
            mp.pause();
            update("paused");
            pausedByLifecycle = true;
        }
    }

    void onResume() {
        // Only what onPause paused; a video the user paused stays paused.
        if (pausedByLifecycle && prepared) {
            pausedByLifecycle = false;
            mp.start();
            update("playing");
        }
    }

    void release() { close(); }

    @Override public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        if (mp != null) mp.setDisplay(h);
    }

    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {}

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
        if (mp != null) mp.setDisplay(null);
    }
}
