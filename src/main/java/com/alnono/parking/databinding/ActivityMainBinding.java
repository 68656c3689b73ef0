/*
 * Inflates the main layout and finds its web view and splash container by id, holding them as
 * final fields next to the root FrameLayout.
 */
package com.alnono.parking.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnono.parking.R;

/** What view binding generates for res/layout/activity_main.xml (no generator runs in this build). */
public final class ActivityMainBinding {
    private final FrameLayout rootView;
    public final WebView webView;
    public final LinearLayout llSplash;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.webView = rootView.findViewById(R.id.webView);
        this.llSplash = rootView.findViewById(R.id.llSplash);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the caller must pass getRoot() to setContentView itself; the
        // cast fails if the layout's root is not a FrameLayout.
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
