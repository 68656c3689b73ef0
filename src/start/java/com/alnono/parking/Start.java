/*
 * Runs the app under Robolectric as a JUnit test and reports what ends up on screen. main runs
 * this class through JUnitCore and exits with the outcome. The test builds a launcher or deep-link
 * intent from system properties and starts MainActivity through its full lifecycle. It then fires
 * a connectivity broadcast, advances the main looper five seconds and prints the loaded URL, the
 * splash visibility and any showing dialog.
 */
package com.alnono.parking;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.alnono.parking.view.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the Application, then MainActivity
 * from its launcher intent (or the deep link -DdeepLink=alnono://..., and a push's -Dlink=...), the
 * connectivity broadcast, the splash time; then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when every test passed, otherwise 1 after the failure traces are
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String deepLink = System.getProperty("deepLink", "");
        String link = System.getProperty("link", "");
        // An empty deepLink property picks the launcher intent; any other value becomes the data
        // of a VIEW intent.
        Intent intent = deepLink.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // Makes the intent explicit, so it reaches MainActivity whatever its action or data.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (!link.isEmpty()) {
            intent.putExtra("link", link);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Sent after setup, so any receiver registered while the activity was created and resumed
        // gets it.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advances the virtual clock, so tasks posted with delays of up to five seconds run before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Splash: " + (activity.findViewById(R.id.llSplash).getVisibility() == View.VISIBLE ? "shown" : "gone"));
        // Null when no AlertDialog was ever created; a dismissed one is skipped by the isShowing
        // check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }
}
