/*
 * Sends every navigation from both shouldOverrideUrlLoading overloads to ShellActivity.handleUrl.
 * A result of true stops the WebView from loading the URL itself, and false lets it load.
 */
package app.web;

import com.dorlenix.webapp.ShellActivity;

public final class ShellWebViewClient extends android.webkit.WebViewClient {
    public final ShellActivity activity;

    public ShellWebViewClient(ShellActivity shellActivity) {
        this.activity = shellActivity;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, android.webkit.WebResourceRequest request) {
        return this.activity.handleUrl(request.getUrl());
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url) {
        return this.activity.handleUrl(android.net.Uri.parse(url));
    }
}
