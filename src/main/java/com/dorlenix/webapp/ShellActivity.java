/*
 * Hosts one full-screen WebView whose look and behaviour come from config.json in the app's
 * assets. onCreate parses that file, or an empty object when it is missing or malformed, and sets
 * the orientation and status bar color. It then stacks an optional app bar, an optional progress
 * bar and the WebView inside a FrameLayout and loads the launch URL. The two client classes call
 * back into handleUrl and read the public appbar, titleText, progressBar and showWebTitle fields,
 * all of which onCreate assigns before it calls loadUrl.
 */
package com.dorlenix.webapp;

import check.Checks;
import app.compat.SuppressionCompat;
import platform.SdkInfo;
import text.Encodings;
import web.ChmBook;
import app.web.ShellChromeClient;
import app.web.ShellWebViewClient;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public final class ShellActivity extends android.app.Activity {
    /**
     * Replaces WebView's default user agent only when the config's pcMode is true.
     */
    private static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    public static final ChmBook Companion = new ChmBook();
    /**
     * Null when appbar.enable is false. Both the WebView's top margin and the progress bar's
     * position depend on whether it is set.
     */
    public LinearLayout appbar;
    private boolean menuEnable;
    /**
     * Set from the top-level openAppEnable key. When it is false, handleUrl still claims non-web
     * links but launches nothing.
     */
    private boolean openAppEnable;
    public ProgressBar progressBar;
    public TextView titleText;
    /**
     * Assigned only in onCreate. handleMenuItem, onDestroy and onKeyDown reach
     * Checks.throwUninitialized if it is still null.
     */
    private android.webkit.WebView webView;
    /**
     * Overwritten from appbar.showWebTitle in onCreate. ShellChromeClient reads it to decide
     * whether page titles replace the configured title.
     */
    public boolean showWebTitle = true;
    /**
     * Holds launchUrl once onCreate has run. The menu uses it when the WebView's getUrl returns
     * null.
     */
    private String homeUrl = "";

    /**
     * Truncates rather than rounds: at density 2.75, dp(16) is 44 and dp(3) is 8.25 cut down to 8.
     */
    private final int dp(int value) {
        return (int) (getResources().getDisplayMetrics().density * value);
    }

    /**
     * Returns true to keep the WebView from loading the URI. The schemes http, https, file, about,
     * javascript and data, matched case-insensitively, return false and load in place. Any other
     * scheme, such as mailto, is claimed. A URI with no scheme returns false.
     */
    public final boolean handleUrl(android.net.Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("file") && !scheme.equalsIgnoreCase("about") && !scheme.equalsIgnoreCase("javascript") && !scheme.equalsIgnoreCase("data")) {
            // Launching an outside app can throw, for example when nothing handles the URI. The
            // catch drops that error, and the link still counts as handled.
            try {
                if (this.openAppEnable) {
                    startActivity(new android.content.Intent("android.intent.action.VIEW", uri));
                }
            } catch (Exception unused) {
            }
            return true;
        }
        return false;
    }

    /**
     * Weights each channel, scaled to 0..1, by 0.2126, 0.7152 and 0.0722 without gamma correction,
     * and treats a sum above 0.7 as light. For the default #79BD9A the channels are 0.475, 0.741
     * and 0.604, giving 0.101 + 0.530 + 0.044 = 0.675, so it counts as dark and the status bar
     * icons stay light.
     */
    private final boolean isLightColor(int color) {
        double red = android.graphics.Color.red(color) / 255.0d;
        double green = android.graphics.Color.green(color) / 255.0d;
        return (android.graphics.Color.blue(color) / 255.0d * 0.0722d) + ((green * 0.7152d) + (red * 0.2126d)) > 0.7d;
    }

    /**
     * Any exception from Color.parseColor, such as for a malformed string, yields the fallback.
     * onCreate passes null here when the config has no theme object.
     */
    private final int parseColor(String str, int fallback) {
        try {
            return android.graphics.Color.parseColor(str);
        } catch (Exception unused) {
            return fallback;
        }
    }

    /**
     * Items are matched later by their title text, so these strings must stay identical to the
     * ones compared in handleMenuItem.
     */
    private final void showMenu(android.view.View view) {
        android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(this, view);
        popupMenu.getMenu().add("\u5237\u65b0");
        popupMenu.getMenu().add("\u590d\u5236\u94fe\u63a5");
        popupMenu.getMenu().add("\u5728\u6d4f\u89c8\u5668\u6253\u5f00");
        popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override // android.widget.PopupMenu.OnMenuItemClickListener
            public final boolean onMenuItemClick(MenuItem menuItem) {
                return handleMenuItem(ShellActivity.this, menuItem);
            }
        });
        popupMenu.show();
    }

    /**
     * Picks the action by comparing the item's title with the three strings that showMenu adds.
     * Every path, including an unmatched title, returns true, marking the click as consumed.
     */
    private static final boolean handleMenuItem(ShellActivity shellActivity, android.view.MenuItem menuItem) {
        boolean isRefresh = Checks.areEqual(menuItem.getTitle(), "\u5237\u65b0");
        // The copy and open items use homeUrl whenever getUrl returns null.
        String fallbackUrl = shellActivity.homeUrl;
        if (isRefresh) {
            android.webkit.WebView webView = shellActivity.webView;
            if (webView != null) {
                webView.reload();
            } else {
                Checks.throwUninitialized();
                throw null;
            }
        } else if (Checks.areEqual(menuItem.getTitle(), "\u590d\u5236\u94fe\u63a5")) {
            // Copies the current URL, or homeUrl, as plain text with the label url, then confirms
            // with a short toast.
            android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) shellActivity.getSystemService("clipboard");
            android.webkit.WebView webView2 = shellActivity.webView;
            if (webView2 != null) {
                String url = webView2.getUrl();
                if (url != null) {
                    fallbackUrl = url;
                }
                clipboardManager.setPrimaryClip(android.content.ClipData.newPlainText("url", fallbackUrl));
                android.widget.Toast.makeText(shellActivity, "\u5df2\u590d\u5236", android.widget.Toast.LENGTH_SHORT).show();
            } else {
                Checks.throwUninitialized();
                throw null;
            }
        } else if (Checks.areEqual(menuItem.getTitle(), "\u5728\u6d4f\u89c8\u5668\u6253\u5f00")) {
            // Any exception raised while opening the URL outside the app is swallowed, and the
            // item still reports as handled.
            try {
                android.webkit.WebView webView3 = shellActivity.webView;
                if (webView3 != null) {
                    String url2 = webView3.getUrl();
                    if (url2 == null) {
                        url2 = fallbackUrl;
                    }
                    shellActivity.startActivity(new android.content.Intent("android.intent.action.VIEW", android.net.Uri.parse(url2)));
                } else {
                    Checks.throwUninitialized();
                    throw null;
                }
            } catch (Exception unused) {
            }
        }
        return true;
    }

    @Override // android.app.Activity
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        // The layout shrinks above the soft keyboard instead of being covered by it.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        String configText;
        // config.json is read into one string in 8192-char chunks. If opening, reading or closing
        // the file throws an Exception, configText becomes "{}", so every option takes its
        // default.
        try {
            InputStream stream = getAssets().open("config.json");
            Charset charset = Encodings.charset;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }
                configText = writer.toString();
            } catch (Throwable readError) {
                try {
                    reader.close();
                } catch (Throwable closeError) {
                    if (readError != closeError) {
                        // Before API 19 addSuppressed is reached through reflection
                        Integer sdkVersion = SdkInfo.sdkVersion;
                        // When sdkVersion is null, the else branch calls addSuppressed directly.
                        if (sdkVersion != null && sdkVersion.intValue() < 19) {
                            Method addSuppressed = SuppressionCompat.addSuppressedMethod;
                            if (addSuppressed != null) {
                                addSuppressed.invoke(readError, closeError);
                            }
                        } else {
                            readError.addSuppressed(closeError);
                        }
                    }
                }
                throw readError;
            }
            // A close failure on the normal path is caught below too, and it discards the text
            // already read in favour of "{}".
            reader.close();
        } catch (Exception unused) {
            configText = "{}";
        }
        org.json.JSONObject config;
        // Malformed JSON also becomes an empty object, so a typo in config.json gives the default
        // settings rather than a crash.
        try {
            config = new org.json.JSONObject(configText);
        } catch (Exception unused) {
            config = new org.json.JSONObject();
        }
        if (config.optBoolean("landscape", false)) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        org.json.JSONObject theme = config.optJSONObject("theme");
        // Uses theme.colorPrimary, or #79BD9A when that key is missing. When theme itself is
        // missing, parseColor receives null and returns the integer fallback. The same color tints
        // the status bar, the app bar and the progress bar.
        int parseColor = parseColor(theme != null ? theme.optString("colorPrimary", "#79BD9A") : null, -8798822);
        android.view.Window window = getWindow();
        window.setStatusBarColor(parseColor);
        android.view.View decorView = window.getDecorView();
        // The light status bar flag is set for light bar colors so the icons draw dark, and
        // cleared otherwise.
        decorView.setSystemUiVisibility(isLightColor(parseColor) ? window.getDecorView().getSystemUiVisibility() | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : window.getDecorView().getSystemUiVisibility() & ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // A missing appbar section acts as an empty one: enable and showWebTitle default to true
        // and menuEnable to false.
        org.json.JSONObject appbarConfig = config.optJSONObject("appbar");
        if (appbarConfig == null) {
            appbarConfig = new org.json.JSONObject();
        }
        this.showWebTitle = appbarConfig.optBoolean("showWebTitle", true);
        this.menuEnable = appbarConfig.optBoolean("menuEnable", false);
        this.openAppEnable = config.optBoolean("openAppEnable", false);
        android.widget.FrameLayout frameLayout = new android.widget.FrameLayout(this);
        frameLayout.setBackgroundColor(android.graphics.Color.WHITE);
        if (appbarConfig.optBoolean("enable", true)) {
            android.widget.LinearLayout linearLayout = new android.widget.LinearLayout(this);
            linearLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            linearLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            linearLayout.setBackgroundColor(parseColor);
            linearLayout.setElevation(linearLayout.getResources().getDisplayMetrics().density * 4.0f);
            android.widget.TextView textView = new android.widget.TextView(this);
            textView.setTextColor(android.graphics.Color.WHITE);
            textView.setTextSize(18.0f);
            textView.setMaxLines(1);
            textView.setPadding(dp(16), dp(12), dp(16), dp(12));
            String optString = appbarConfig.optString("title", "");
            if (optString.length() == 0) {
                optString = getString(getApplicationInfo().labelRes);
            }
            textView.setText(optString);
            // Width 0 with weight 1 gives the title all the width the menu button leaves, and
            // setMaxLines(1) keeps it to one line.
            textView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            this.titleText = textView;
            linearLayout.addView(textView);
            if (this.menuEnable) {
                android.widget.TextView textView2 = new android.widget.TextView(this);
                textView2.setTextColor(android.graphics.Color.WHITE);
                textView2.setTextSize(22.0f);
                textView2.setPadding(dp(16), dp(8), dp(16), dp(8));
                textView2.setText("\u22ee");
                textView2.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view) {
                        ShellActivity.onMenuButtonClick(ShellActivity.this, view);
                    }
                });
                linearLayout.addView(textView2);
            }
            this.appbar = linearLayout;
            frameLayout.addView(linearLayout, new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (config.optBoolean("enableProgressBar", true)) {
            // A 3dp bar laid over the top of the FrameLayout. Its final top margin is set later in
            // placeProgressBar, posted to run after layout, because the app bar's getHeight is
            // still 0 while onCreate runs.
            final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(parseColor));
            progressBar.setMax(100);
            android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
            LinearLayout linearLayout2 = this.appbar;
            if (linearLayout2 != null) {
                linearLayout2.getLayoutParams();
            }
            if (this.appbar != null) {
                layoutParams.topMargin = progressBar.getResources().getDisplayMetrics().heightPixels / 10000;
            }
            progressBar.setLayoutParams(layoutParams);
            this.progressBar = progressBar;
            frameLayout.addView(progressBar);
            progressBar.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    ShellActivity.placeProgressBar(ShellActivity.this, progressBar);
                }
            });
        }
        final android.webkit.WebView webView = new android.webkit.WebView(this);
        webView.setBackgroundColor(android.graphics.Color.WHITE);
        final android.webkit.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages are laid out at their declared viewport width and zoomed out to fit the screen.
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // No http subresource loads inside an https page.
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (!config.optBoolean("hardwareAccelerated", false)) {
            int flags = getApplicationInfo().flags;
        }
        if (config.optBoolean("pcMode", false)) {
            settings.setUserAgentString(DESKTOP_UA);
        }
        settings.setSupportMultipleWindows(config.optBoolean("supportMultipleWindows", false));
        // The chrome client receives the appbar section, not the whole config, so its title
        // fallback reads appbar.title.
        webView.setWebChromeClient(new ShellChromeClient(this, appbarConfig));
        webView.setWebViewClient(new ShellWebViewClient(this));
        android.widget.FrameLayout.LayoutParams layoutParams2 = new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // With an app bar, the WebView starts a fixed 56dp from the top, not at the bar's measured
        // height, and without one it starts at the top.
        layoutParams2.topMargin = this.appbar != null ? dp(56) : 0;
        webView.setLayoutParams(layoutParams2);
        this.webView = webView;
        frameLayout.addView(webView);
        setContentView(frameLayout);
        // Defaults to about:blank, and the same value becomes homeUrl for the menu.
        String optString2 = config.optString("launchUrl", "about:blank");
        this.homeUrl = optString2;
        webView.loadUrl(optString2);
    }

    private static final void onMenuButtonClick(ShellActivity shellActivity, android.view.View view) {
        shellActivity.showMenu(view);
    }

    /**
     * Places the progress bar directly under the app bar, using the bar's measured height, or at
     * the top when there is no bar. The existing layout params are changed in place and then
     * passed back to setLayoutParams, which applies the new margin.
     */
    private static final void placeProgressBar(ShellActivity shellActivity, ProgressBar progressBar) {
        int topMargin;
        LinearLayout linearLayout = shellActivity.appbar;
        if (linearLayout != null) {
            topMargin = linearLayout.getHeight();
        } else {
            topMargin = 0;
        }
        ((android.widget.FrameLayout.LayoutParams) progressBar.getLayoutParams()).topMargin = topMargin;
        progressBar.setLayoutParams(progressBar.getLayoutParams());
    }

    /**
     * Destroys the WebView before the superclass call. The else branch runs only if onCreate never
     * got as far as assigning webView.
     */
    @Override // android.app.Activity
    public void onDestroy() {
        android.webkit.WebView webView = this.webView;
        if (webView != null) {
            webView.destroy();
            super.onDestroy();
        } else {
            Checks.throwUninitialized();
            throw null;
        }
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, android.view.KeyEvent keyEvent) {
        // Back walks the WebView history first. It falls through to the default
        // handling, which closes the activity, only when there is no page to go back to.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            android.webkit.WebView webView = this.webView;
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            } else {
                Checks.throwUninitialized();
                throw null;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
