/*
 * Inflates the payment layout and holds its root FrameLayout and the web view found by id.
 */
package com.alnono.parking.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alnono.parking.R;

/** What view binding generates for res/layout/activity_payment_web_view.xml (no generator runs in this build). */
public final class ActivityPaymentWebViewBinding {
    private final FrameLayout rootView;
    public final WebView webView;

    private ActivityPaymentWebViewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.webView = rootView.findViewById(R.id.webView);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityPaymentWebViewBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller attaches getRoot(); the cast needs a
        // FrameLayout root.
        return new ActivityPaymentWebViewBinding((FrameLayout) inflater.inflate(R.layout.activity_payment_web_view, null, false));
    }
}
