/*
 * Builds a full-screen native loading overlay when constructed and adds it to the given root as a
 * match-parent child. Sizes scale from a 1920x1080 reference. Both the caller and a 30-second
 * timer end it through hide(), which runs on the main thread, where the gone flag lets only the
 * first call start the fade.
 */
package com.ralbezo.tv;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Native full-screen loading overlay: a gradient background with the logo and
 * an indeterminate ProgressBar, added on top of the content view and faded out
 * when {@link #hide()} is called (or after 30 seconds at the latest).
 */
class Preloader {
    private final FrameLayout view;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by the first hide() run and touched only inside main-thread posts, so the timer and an
     * explicit call cannot both start the fade.
     */
    private boolean gone;

    Preloader(Activity act, ViewGroup root) {
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // The smaller ratio keeps the content on screen. 1280x720 gives 0.667, so the spinner is
        // round(64*0.667)=43 px. 1920x1200 gives min(1.0, 1.11)=1.0.
        float s = Math.min(dm.widthPixels / 1920f, dm.heightPixels / 1080f); // scale relative to 1920x1080

        view = new FrameLayout(act);
        view.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xFF130B2C, 0xFF0B0719, 0xFF0E0822 }));
        view.setClickable(true); // swallow touches while loading

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.preloader_logo);
        logo.setAdjustViewBounds(true);
        col.addView(logo, new LinearLayout.LayoutParams(
            Math.round(489.8182f * s), ViewGroup.LayoutParams.WRAP_CONTENT));

        ProgressBar spinner = new ProgressBar(act);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(
            ColorStateList.valueOf(Color.parseColor("#9D4DFF")));
        int sp = Math.round(64f * s);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(sp, sp);
        sl.topMargin = Math.round(50f * s);
        col.addView(spinner, sl);

        view.addView(col, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        // Added as the root's newest child, so it draws above the content already there.
        root.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Safety net: never leave the app stuck behind the loader.
        main.postDelayed(this::hide, 30000);
    }

    void hide() {
        // Posting lets hide() be called from any thread and queues it after work already posted to
        // the main looper.
        main.post(() -> {
            if (gone) return;
            gone = true;
            // After the 220 ms fade the overlay is hidden and detached. The null check covers a
            // view that no longer has a parent.
            view.animate().alpha(0f).setDuration(220).withEndAction(() -> {
                view.setVisibility(View.GONE);
                ViewGroup p = (ViewGroup) view.getParent();
                if (p != null) p.removeView(view);
            }).start();
        });
    }
}
