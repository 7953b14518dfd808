/*
 * Capacitor plugin whose load() wires native features into the bridge's WebView. One Js wrapper is
 * shared by the video player and the catalog, and a Preloader overlay goes over the content root.
 * These objects are exposed to page scripts through JavaScript interfaces. It also pushes inset
 * changes to the page and forwards pause, resume and destroy to the player and catalog.
 */
package com.ralbezo.tv;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.CookieHandler;

@CapacitorPlugin(name = "Tv")
public class TvPlugin extends Plugin {

    private VideoPlayer video;
    private Catalog catalog;

    @Override
    public void load() {
        final WebView wv = getBridge().getWebView();

        AntiBlock.INSTANCE.init(getContext());

        // A transparent WebView lets views beneath it in the content root show through.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ViewGroup root = getActivity().findViewById(android.R.id.content);
        Js js = new Js(wv);
        video = new VideoPlayer(getActivity(), root, js);
        video.setWebView(wv);
        catalog = new Catalog(getContext(), js);
        Preloader preloader = new Preloader(getActivity(), root);
        // Page scripts reach these objects as window.APNative and window.AndroidHost.
        wv.addJavascriptInterface(new NativeApi(getActivity(), video, catalog, js, preloader), "APNative");
        wv.addJavascriptInterface(new AndroidHost(getActivity()), "AndroidHost");
        // Keep the default cookie handler cleared.
        new Handler(Looper.getMainLooper()).post(() -> CookieHandler.setDefault(null));
        // Report system-bar and display-cutout insets (in dp) to the web app via
        // window.__apInsets, only when they change.
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            float d = v.getResources().getDisplayMetrics().density;
            // Converts pixels to dp. For example, top 72 px and bottom 48 px at density 2.0 give
            // {"t":36,"b":24}.
            String json = "{\"t\":" + Math.round(sb.top / d) + ",\"b\":" + Math.round(sb.bottom / d) + "}";
            // NativeApi.insets is a static holder of the last JSON sent, so an unchanged value is
            // not pushed again.
            if (!json.equals(NativeApi.insets)) {
                NativeApi.insets = json;
                // The && guard skips the call when the page has not defined __apInsets.
                wv.evaluateJavascript("window.__apInsets&&__apInsets(" + json + ")", null);
            }
            return insets; // pass the insets on unconsumed
        });
    }

    @Override
    protected void handleOnPause() {
        // The fields stay null until load() assigns them, hence the checks here and below.
        if (video != null) video.onPause();
    }

    @Override
    protected void handleOnResume() {
        if (video != null) video.onResume();
    }

    @Override
    protected void handleOnDestroy() {
        if (video != null) video.release();
        if (catalog != null) catalog.close();
    }
}
