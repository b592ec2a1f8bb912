/*
 * Launches ShellActivity once under Robolectric with the shipped config and prints what its screen
 * shows: title, menu button, progress bar, loaded URL, user agent and status bar colour. It
 * asserts nothing and reuses ShellActivityTest.webView to find the WebView.
 */
package com.dorlenix.webapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches ShellActivity as Android does, with the shipped assets/config.json, and
 * prints what the screen shows. Not a test, so the default run leaves it out; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLauncher {
    @Test
    public void start() {
        ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
        android.webkit.WebView webView = ShellActivityTest.webView(activity);
        System.out.println("appbar title:   " + (activity.titleText == null ? "(no appbar)" : activity.titleText.getText()));
        // The menu button counts as present only when the appbar has a second child.
        System.out.println("menu button:    " + (activity.appbar != null && activity.appbar.getChildCount() > 1));
        System.out.println("progress bar:   " + (activity.progressBar != null));
        System.out.println("loaded URL:     " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent:     " + webView.getSettings().getUserAgentString());
        // The mask drops alpha so six hex digits print; 0xFF79BD9A prints #79BD9A.
        System.out.printf("status bar:     #%06X%n", activity.getWindow().getStatusBarColor() & 0xFFFFFF);
    }
}
