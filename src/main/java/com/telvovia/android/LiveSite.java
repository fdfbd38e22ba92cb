/*
 * Hosts the live site in one WebView inside a lazily built layout that the host activity swaps in.
 * Every navigation, download and upload is checked with SiteLinks.route, where SITE keeps the URL
 * in the WebView and other codes hand it to the host or block it. The last in-site URL is kept in
 * page, so refresh, retry and reopening return there. A failure hides the WebView behind a retry
 * notice, and an upload holds the page's callback in file until picked gets the document picker
 * result.
 */
package com.telvovia.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

/** Renders the live site in a WebView, with file uploads through the system document picker. */
final class LiveSite {
    /**
     * Request code passed to startActivityForResult when opening the document picker.
     */
    static final int PICK = 1713;

    private final MainActivity ui;
    private LinearLayout root;
    private ProgressBar progress;
    private FrameLayout pane;
    private WebView web;
    /**
     * Pending upload callback from the page; it must be answered exactly once, with a URI array or
     * null.
     */
    private ValueCallback<Uri[]> file;
    /**
     * Set once the retry notice is shown; it stops progress updates, history tracking and back
     * navigation until load runs again.
     */
    private boolean failed;
    /**
     * Starts at the site home and is afterwards assigned only URLs that route to SITE.
     */
    private String page = SiteLinks.HOME;

    LiveSite(MainActivity ui) {
        this.ui = ui;
    }

    /** Opens or returns to the site, preserving the current in-site page. */
    void show() {
        // The layout and WebView are built once, so returning to the site keeps the current page
        // and its history.
        if (root == null) {
            root = ui.stack(true);
            root.setBackgroundColor(MainActivity.DARK);
            // Pads the content by the system window insets so the WebView stays clear of the
            // system bars.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
                return insets;
            });
            progress = new ProgressBar(ui, null, android.R.attr.progressBarStyleHorizontal);
            progress.setVisibility(View.GONE);
            root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(2)));
            pane = new FrameLayout(ui);
            pane.setBackgroundColor(MainActivity.CREAM);
            root.addView(pane, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            load(page);
        }
        ui.setContentView(root);
        resume();
        root.requestApplyInsets();
    }

    void pause() {
        if (web != null) web.onPause();
    }

    void resume() {
        if (web != null) web.onResume();
    }

    boolean back() {
        // Returns false when there is no in-site history to go back to, leaving back handling to
        // the caller.
        if (web == null || failed || !web.canGoBack()) return false;
        web.goBack();
        return true;
    }

    void refresh() {
        // After a failure or with no WebView a fresh one is built; otherwise the current page
        // reloads.
        if (failed || web == null) load(page);
        else web.reload();
    }

    private void load(String route) {
        // Destroys any previous WebView and cancels a pending upload first, so only one of each
        // exists at a time.
        closeWeb();
        failed = false;
        // A route that would not stay in the WebView is replaced by the site home.
        page = SiteLinks.route(route, false) == SiteLinks.SITE ? route : SiteLinks.HOME;
        try {
            // Creating a WebView can throw when the system WebView is unavailable; the notice is
            // shown instead.
            web = new WebView(ui);
        } catch (RuntimeException unavailable) {
            unavailable();
            return;
        }
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView sender, WebResourceRequest request) {
                // Subframe navigations are left to the WebView; only main-frame navigations are
                // routed.
                if (!request.isForMainFrame()) return false;
                String target = request.getUrl().toString();
                int action = SiteLinks.route(target, request.hasGesture());
                if (action == SiteLinks.SITE) return false;
                // HTTPS opens through the host, DIAL dials and EMAIL composes a message; any other
                // code is dropped, since returning true stops the WebView loading it.
                if (action == SiteLinks.HTTPS) ui.open(target);
                else if (action == SiteLinks.DIAL)
                    ui.sendIntent(new Intent(Intent.ACTION_DIAL, Uri.parse(target)));
                else if (action == SiteLinks.EMAIL)
                    ui.sendIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse(target)));
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView sender, WebResourceRequest request) {
                // Subresources and in-site main-frame loads proceed normally; any other main-frame
                // load gets an empty text response, so it shows blank instead of loading.
                if (!request.isForMainFrame()
                    || SiteLinks.route(request.getUrl().toString(), false) == SiteLinks.SITE) {
                    return null;
                }
                return new WebResourceResponse("text/plain", "utf-8",
                    new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void doUpdateVisitedHistory(WebView sender, String target, boolean reload) {
                // Comparing sender with web keeps callbacks from a destroyed WebView from
                // overwriting page.
                if (sender == web && !failed
                    && SiteLinks.route(target, false) == SiteLinks.SITE) page = target;
            }

            @Override
            public void onReceivedError(
                WebView sender, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the notice; unsupported-scheme errors are skipped
                // so they don't replace the page.
                if (sender != web || !request.isForMainFrame()
                    || error.getErrorCode() == WebViewClient.ERROR_UNSUPPORTED_SCHEME) return;
                unavailable();
            }

            @Override
            public boolean onRenderProcessGone(WebView sender, RenderProcessGoneDetail detail) {
                // Returning true reports the crash as handled, so the dead WebView must be
                // destroyed and not used again, hence closeWeb before the notice.
                if (sender == web) {
                    closeWeb();
                    unavailable();
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView sender, int value) {
                if (sender != web || failed) return;
                progress.setProgress(value);
                // The bar shows only between 1 and 99 percent and hides at 0 and 100.
                progress.setVisibility(value > 0 && value < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView sender, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
                // Uploads are allowed only from the current WebView on an in-site page; otherwise
                // the callback gets null at once, since returning true means the app must answer
                // it.
                if (sender != web || SiteLinks.route(sender.getUrl(), false) != SiteLinks.SITE) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An older unanswered callback is cancelled before the new one is stored.
                clearFile();
                file = callback;
                Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                // The picker browses all types but this extra narrows it to PDF, JPEG and PNG;
                // picked checks the type again.
                chooser.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] {"application/pdf", "image/jpeg", "image/png"});
                try {
                    ui.startActivityForResult(chooser, PICK);
                } catch (ActivityNotFoundException unavailable) {
                    // With no picker app the stored callback is cancelled, so the page is not left
                    // waiting.
                    clearFile();
                }
                return true;
            }
        });
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            // In-site download URLs go to the host's open; any other asks first, then opens the
            // current page.
            if (SiteLinks.route(url, false) == SiteLinks.SITE) ui.open(url);
            else new AlertDialog.Builder(ui).setTitle("Continue download in your browser")
                .setMessage("Open this page in your browser to download the file.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", (dialog, button) -> ui.open(page)).show();
        });
        pane.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.loadUrl(page);
    }

    private void unavailable() {
        if (failed) return;
        failed = true;
        progress.setVisibility(View.GONE);
        // web is already null after a renderer crash.
        if (web != null) {
            web.stopLoading();
            web.setVisibility(View.GONE);
        }
        LinearLayout notice = ui.stack(true);
        notice.setPadding(ui.dp(20), ui.dp(24), ui.dp(20), ui.dp(20));
        ui.headline(notice, "Live site unavailable");
        ui.line(notice, "Check your connection and try again.", 16, false);
        ui.action(notice, "Try again", true, () -> load(page));
        ui.action(notice, "Use offline tools", false, ui::home);
        pane.addView(notice, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /** Accepts only the explicit PDF/JPEG/PNG types promised to the user. */
    void picked(int code, Intent data) {
        // The callback is taken and cleared first, so it is answered only once even if a second
        // result arrives.
        ValueCallback<Uri[]> callback = file;
        file = null;
        if (callback == null) return;
        Uri result = code == Activity.RESULT_OK && data != null ? data.getData() : null;
        // Only content URIs whose resolved type is one of the three allowed go to the page; any
        // other returned URI shows a toast, while a cancelled picker just answers null.
        if (result != null && "content".equals(result.getScheme())) {
            try {
                String type = ui.getContentResolver().getType(result);
                if ("application/pdf".equals(type) || "image/jpeg".equals(type)
                    || "image/png".equals(type)) {
                    callback.onReceiveValue(new Uri[] {result});
                    return;
                }
            } catch (RuntimeException ignored) {
                // A failed type query is treated as an unsupported file.
            }
            Toast.makeText(ui, "Choose a PDF, JPG or PNG.", Toast.LENGTH_LONG).show();
        }
        callback.onReceiveValue(null);
    }

    private void clearFile() {
        if (file != null) {
            file.onReceiveValue(null);
            file = null;
        }
    }

    /**
     * Shared teardown for reload, crash and destroy; it also clears the pane, removing any notice.
     */
    private void closeWeb() {
        clearFile();
        if (pane != null) pane.removeAllViews();
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
    }

    void destroy() {
        closeWeb();
    }
}
