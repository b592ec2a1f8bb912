/*
 * Robolectric tests that launch ShellActivity with a chosen config.json and check what it builds:
 * the WebView's settings and first URL, bar colours, title, progress bar, link routing, popup
 * menu, back key and teardown. The helpers find the WebView as the last child of the content frame
 * and reach its chrome and view clients through Robolectric shadows. Tests call those client
 * callbacks directly instead of loading real pages. For a non-null config, the order is fixed: the
 * zip is written and closed, its path is added to the application's AssetManager, and only then is
 * the activity built.
 */
package com.dorlenix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The runner runs Android framework code on the JVM and backs it with shadows, which record calls
 * such as loadUrl, reload and goBack.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {
    /**
     * Full-alpha ARGB colour expected on the status bar when the config gives no usable theme
     * colour.
     */
    private static final int DEFAULT_COLOR = 0xFF79BD9A;

    /**
     * A fresh directory is created for each test and deleted afterwards, so each config zip lasts
     * only for its own test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the activity as Android does; a non-null config is read instead of the shipped one. */
    private ActivityController<ShellActivity> launch(String config) throws Exception {
        // With a null config the assets stay unchanged, so the activity reads the config.json it
        // ships with.
        if (config != null) {
            // An assets-only package added last is read before the app's own assets.
            File zip = folder.newFile();
            // The stream must be closed before the path is added, because closing writes the zip's
            // central directory and a reader needs it to find the entry.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                // The entry path follows the package layout, in which files under assets/ are what
                // the AssetManager opens.
                out.putNextEntry(new ZipEntry("assets/config.json"));
                out.write(config.getBytes(StandardCharsets.UTF_8));
            }
            android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
            // addAssetPath is not public API, so it is looked up reflectively on the
            // AssetManager's runtime class.
            assets.getClass().getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        }
        // setup() drives the activity through create, start, postCreate, resume and visible, and
        // the config is read during this sequence.
        return Robolectric.buildActivity(ShellActivity.class).setup();
    }

    /**
     * Package-private so that ShellLauncher can reuse it. It assumes the WebView is the frame's
     * last child; any view added after it makes the cast throw ClassCastException.
     */
    static WebView webView(ShellActivity activity) {
        FrameLayout frame = (FrameLayout) shadowOf(activity).getContentView();
        return (WebView) frame.getChildAt(frame.getChildCount() - 1);
    }

    private static WebChromeClient chrome(ShellActivity activity) {
        // The shadow captured the client when the activity set it, so tests can call
        // onReceivedTitle and onProgressChanged by hand.
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    private static int topMargin(View view) {
        // The cast holds only for a view placed directly in a FrameLayout.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
    }

    private static int dp(ShellActivity activity, int value) {
        // Converts dp to pixels and truncates; at density 1.5, 56 dp gives 84.
        return (int) (activity.getResources().getDisplayMetrics().density * value);
    }

    private static boolean lightStatusBar(ShellActivity activity) {
        // Tests a single flag in the window's system UI visibility bits.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    @Test
    public void launchAppliesConfigOptions() throws Exception {
        ShellActivity activity = launch("{\"launchUrl\":\"https://example.org/start\",\"landscape\":true,"
                + "\"pcMode\":true,\"supportMultipleWindows\":true}").get();
        WebView webView = webView(activity);
        assertEquals("https://example.org/start", shadowOf(webView).getLastLoadedUrl());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Desktop mode is detected by the Windows NT token that it puts into the user agent.
        assertTrue(webView.getSettings().getUserAgentString().contains("Windows NT 10.0"));
        assertTrue(webView.getSettings().supportMultipleWindows());
        // An https page must not load http scripts or frames.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void malformedConfigTakesDefaults() throws Exception {
        // Truncated JSON: the launch is expected to succeed, with every option falling back to its
        // default.
        ShellActivity activity = launch("{\"launchUrl\": ").get();
        WebView webView = webView(activity);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(webView.getSettings().getUserAgentString().contains("Windows NT 10.0"));
        assertFalse(webView.getSettings().supportMultipleWindows());
        assertEquals(DEFAULT_COLOR, activity.getWindow().getStatusBarColor());
        assertEquals("WebApp", activity.titleText.getText().toString());
        // A single child means a title only; the menu button would be child 1, as the menu tests
        // show.
        assertEquals(1, activity.appbar.getChildCount());
        assertTrue(activity.progressBar != null);
    }

    @Test
    public void lightColourTintsBarsAndSetsLightStatusBar() throws Exception {
        // The config value #FFEB3B with full alpha added.
        int yellow = 0xFFFFEB3B;
        ShellActivity activity = launch("{\"theme\":{\"colorPrimary\":\"#FFEB3B\"}}").get();
        assertEquals(yellow, activity.getWindow().getStatusBarColor());
        assertEquals(yellow, ((android.graphics.drawable.ColorDrawable) activity.appbar.getBackground()).getColor());
        assertEquals(yellow, activity.progressBar.getProgressTintList().getDefaultColor());
        // A light primary colour is expected to set the light-status-bar flag.
        assertTrue(lightStatusBar(activity));
    }

    @Test
    public void darkOrUnparsableColourKeepsDarkStatusBar() throws Exception {
        ShellActivity shipped = launch(null).get();
        assertEquals(DEFAULT_COLOR, shipped.getWindow().getStatusBarColor());
        assertFalse(lightStatusBar(shipped));
        // A second launch in the same test adds another asset path, and the colour word that
        // cannot be parsed is expected to fall back to the default.
        ShellActivity unparsable = launch("{\"theme\":{\"colorPrimary\":\"greenish\"}}").get();
        assertEquals(DEFAULT_COLOR, unparsable.getWindow().getStatusBarColor());
    }

    @Test
    public void appbarShowsConfiguredThenPageTitle() throws Exception {
        ShellActivity activity = launch("{\"appbar\":{\"title\":\"Docs\"}}").get();
        assertEquals("Docs", activity.titleText.getText().toString());
        // The WebView is pushed down by the 56 dp appbar height.
        assertEquals(dp(activity, 56), topMargin(webView(activity)));
        chrome(activity).onReceivedTitle(webView(activity), "Page");
        assertEquals("Page", activity.titleText.getText().toString());
        // An empty page title restores the configured title.
        chrome(activity).onReceivedTitle(webView(activity), "");
        assertEquals("Docs", activity.titleText.getText().toString());
    }

    @Test
    public void titleStaysWithoutWebTitleOrAppbar() throws Exception {
        ShellActivity fixed = launch("{\"appbar\":{\"title\":\"Docs\",\"showWebTitle\":false}}").get();
        chrome(fixed).onReceivedTitle(webView(fixed), "Page");
        assertEquals("Docs", fixed.titleText.getText().toString());

        // With the appbar disabled its fields stay null, and the title callback below must not
        // throw.
        ShellActivity bare = launch("{\"appbar\":{\"enable\":false}}").get();
        assertNull(bare.appbar);
        chrome(bare).onReceivedTitle(webView(bare), "Page");
        assertEquals(0, topMargin(webView(bare)));
        // Runs tasks posted to the main looper, such as the progress bar margin update, which here
        // must stay 0.
        ShadowLooper.idleMainLooper();
        assertEquals(0, topMargin(bare.progressBar));
    }

    @Test
    public void progressBarShowsLoadingUnderAppbar() throws Exception {
        ShellActivity activity = launch(null).get();
        WebChromeClient chrome = chrome(activity);
        chrome.onProgressChanged(webView(activity), 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        // Reaching 100 hides the bar.
        chrome.onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // A progress of 0 does not bring the bar back.
        chrome.onProgressChanged(webView(activity), 0);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        ShadowLooper.idleMainLooper();
        // The appbar has a height only after layout, and the progress bar's top margin is expected
        // to equal it so the bar sits just below it.
        assertTrue(activity.appbar.getHeight() > 0);
        assertEquals(activity.appbar.getHeight(), topMargin(activity.progressBar));
    }

    @Test
    public void progressBarOffLeavesProgressUnshown() throws Exception {
        ShellActivity activity = launch("{\"enableProgressBar\":false}").get();
        assertNull(activity.progressBar);
        // Must not throw while progressBar is null.
        chrome(activity).onProgressChanged(webView(activity), 40);
    }

    private static WebResourceRequest request(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        // Every method on the proxy answers with the same Uri. That fits getUrl only; a method
        // returning another type would fail on the cast.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> uri);
    }

    @Test
    public void linksLoadInPlaceOrOpenAnotherApp() throws Exception {
        ShellActivity activity = launch("{\"openAppEnable\":true}").get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false leaves the load to the WebView. The list covers a relative URL, an
        // uppercase scheme, file, about, javascript and data URLs.
        for (String url : new String[] {"page.html", "http://example.com/", "HTTPS://example.com/", "file:///sdcard/a.html",
                "about:blank", "javascript:void(0)", "data:text/html,hi"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/")));
        // With openAppEnable, another scheme is consumed and sent to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:me@example.com")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:me@example.com", intent.getDataString());

        // No app for the scheme: the link is still consumed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no activity resolves, so true here
        // means the client handles that failure.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
    }

    @Test
    public void otherSchemesAreDroppedWithoutOpenApp() throws Exception {
        ShellActivity activity = launch(null).get();
        WebView webView = webView(activity);
        // Without openAppEnable, the link is consumed but no activity is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:me@example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Clicks the item through the listener of the most recently shown popup; indexes 0, 1 and 2
     * are reload, copy and open.
     */
    private static void clickMenuItem(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
    }

    private static String clipboardText(ShellActivity activity) {
        android.content.ClipboardManager clipboard = activity.getSystemService(android.content.ClipboardManager.class);
        // Reads the first item of the primary clip; this fails if nothing was copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void menuReloadsCopiesAndOpens() throws Exception {
        ShellActivity activity = launch("{\"launchUrl\":\"https://example.com/home\",\"appbar\":{\"menuEnable\":true}}").get();
        // Child 1 is the menu button, which exists only with menuEnable.
        activity.appbar.getChildAt(1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        assertEquals(3, popup.getMenu().size());

        clickMenuItem(0);
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        // The shadow records this URL, so the menu's copy and open see it as the current page.
        webView(activity).loadUrl("https://example.com/next");
        clickMenuItem(1);
        assertEquals("https://example.com/next", clipboardText(activity));
        // The toast text is compared in escaped form, exactly as the activity shows it.
        assertEquals("\u5df2\u590d\u5236", ShadowToast.getTextOfLatestToast());
        clickMenuItem(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/next", intent.getDataString());
    }

    @Test
    public void menuFallsBackToLaunchUrl() throws Exception {
        ShellActivity activity = launch("{\"launchUrl\":\"https://example.com/home\",\"appbar\":{\"menuEnable\":true}}").get();
        activity.appbar.getChildAt(1).performClick();
        // A WebView that reports no current URL.
        webView(activity).loadUrl(null);
        // With no current URL, copy falls back to launchUrl.
        clickMenuItem(1);
        assertEquals("https://example.com/home", clipboardText(activity));
        clickMenuItem(2);
        assertEquals("https://example.com/home", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backWalksHistoryThenCloses() throws Exception {
        ShellActivity activity = launch(null).get();
        // With history available, back goes one page back and leaves the activity open.
        shadowOf(webView(activity)).setCanGoBack(true);
        // Both the down and the up event are sent, so the test holds whichever of the two the
        // activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The count stays at 1: with no history, back finishes the activity instead.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyDestroysWebView() throws Exception {
        ActivityController<ShellActivity> controller = launch(null);
        WebView webView = webView(controller.get());
        // Runs onDestroy, which is expected to destroy the WebView.
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
