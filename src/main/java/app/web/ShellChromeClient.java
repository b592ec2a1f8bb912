/*
 * Relays WebView loading progress and page titles to the owning ShellActivity by writing into its
 * public progressBar and titleText fields. Each of these may be null, depending on the
 * configuration, and each is null-checked before use.
 */
package app.web;

import com.dorlenix.webapp.ShellActivity;

public final class ShellChromeClient extends android.webkit.WebChromeClient {
    public final ShellActivity activity;
    public final org.json.JSONObject config;

    public ShellChromeClient(ShellActivity shellActivity, org.json.JSONObject config) {
        this.activity = shellActivity;
        this.config = config;
    }

    @Override // android.webkit.WebChromeClient
    public void onProgressChanged(android.webkit.WebView webView, int progress) {
        android.widget.ProgressBar progressBar = this.activity.progressBar;
        if (progressBar != null) {
            boolean visible = false;
            // The bar is visible only while a load is under way: 0 and 100 hide it, and 1 through
            // 99 show it.
            if (1 <= progress && progress < 100) {
                visible = true;
            }
            progressBar.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
            progressBar.setProgress(progress);
        }
    }

    @Override // android.webkit.WebChromeClient
    public void onReceivedTitle(android.webkit.WebView webView, String title) {
        if (this.activity.showWebTitle && title != null && this.activity.appbar != null) {
            String optString = this.config.optString("title", "");
            android.widget.TextView textView = this.activity.titleText;
            if (textView != null) {
                // An empty page title falls back to the given config's title key, which is
                // appbar.title because ShellActivity passes its appbar section. When that key is
                // missing, the fallback is an empty string.
                if (title.length() == 0) {
                    title = optString;
                }
                textView.setText(title);
            }
        }
    }
}
