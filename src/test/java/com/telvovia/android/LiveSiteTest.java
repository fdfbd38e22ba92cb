/*
 * Checks the live page in the WebView: the first load, the offline tools reached after a failed
 * load and left with back, and how the WebViewClient routes links and filters requests. It also
 * covers the file chooser's type check and the retry notice. Most checks call the client callbacks
 * directly with requests built by Launch.request, without any real page load.
 */
package com.telvovia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class LiveSiteTest extends AppCase {
    @Test public void opensOnTheLiveSiteAndHomeShowsOfflineTools() throws Exception {
        start("", "Not now");
        // Once the first prompt is dismissed, the WebView's first load is SiteLinks.HOME.
        assertEquals(SiteLinks.HOME, shadowOf(web()).getLastLoadedUrl());
        steps("offline", "Use offline tools");
        shows("Offline tools", "15 blank templates.", "Open teacher topic picker", "Open Business Desk");
        // Back from the offline tools returns to the live screen instead of leaving the app.
        steps("back");
        assertTrue(app.get().isLiveScreen());
    }

    @Test public void linksAreRoutedInPlaceOutOrDropped() throws Exception {
        start("", "Not now");
        WebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False means the WebView loads the shop's own https page itself. The www host still
        // counts as the shop.
        assertFalse(client.shouldOverrideUrlLoading(web, Launch.request("https://www.shop.example/covers", true, false)));
        // An outside https link tapped by the user is consumed and handed to another app as the
        // intent's data.
        assertTrue(client.shouldOverrideUrlLoading(web, Launch.request("https://maps.example/shop", true, true)));
        assertEquals("https://maps.example/shop", opened().getDataString());
        // A tel: link opens the dialer and a mailto: link opens ACTION_SENDTO, both only after a
        // tap.
        assertTrue(client.shouldOverrideUrlLoading(web, Launch.request("tel:+15550100100", true, true)));
        assertEquals(Intent.ACTION_DIAL, opened().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, Launch.request("mailto:hello@shop.example", true, true)));
        assertEquals(Intent.ACTION_SENDTO, opened().getAction());
        // The same outside link without a user gesture is still consumed, but no app opens, so it
        // is dropped.
        assertTrue(client.shouldOverrideUrlLoading(web, Launch.request("https://maps.example/shop", true, false)));
        assertNull(opened());
        // A null result lets the shop's own host load normally. Any other host gets an empty
        // response body instead.
        assertNull(client.shouldInterceptRequest(web, Launch.request("https://shop.example/a", true, false)));
        assertEquals(0, client.shouldInterceptRequest(web, Launch.request("https://other.example/", true, false)).getData().available());
    }

    /** Serves the types a document picker's provider would give, by the file's extension. */
    public static class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The app learns the picked file's type only through this method: names ending ".pdf" read
         * as PDF, and anything else, such as notes.txt, reads as plain text.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".pdf") ? "application/pdf" : "text/plain"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void uploadsHandBackOnlyPdfJpegOrPng() throws Exception {
        ShadowContentResolver.registerProviderInternal("files", new Files());
        start("", "Not now");
        // A one-slot array lets the callback lambda store its answer, since a lambda can't assign
        // a local variable.
        Uri[][] answer = new Uri[1][];
        for (String name : new String[] {"plan.pdf", "notes.txt"}) {
            // Each pick starts from an empty array, so a null afterwards can only have come from
            // the callback.
            answer[0] = new Uri[0];
            shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), value -> answer[0] = value, null);
            ShadowActivity.IntentForResult picker = shadowOf(app.get()).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            Uri file = Uri.parse("content://files/" + name);
            // Returns the file as if the document picker had sent it back with RESULT_OK.
            shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
            if (name.endsWith(".pdf")) assertArrayEquals(new Uri[] {file}, answer[0]);
        }
        // The text file is refused: the callback gets null, as for a cancelled pick, and a toast
        // names the allowed types.
        assertNull(answer[0]);
        assertEquals("Choose a PDF, JPG or PNG.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failedLoadShowsRetryNotice() throws Exception {
        // "offline" reports a host lookup error for the main frame, which brings up the notice.
        start("", "Not now", "offline");
        shows("Live site unavailable", "Check your connection and try again.");
        steps("Try again");
        // "Try again" reloads the home page and hides the notice.
        assertEquals(SiteLinks.HOME, shadowOf(web()).getLastLoadedUrl());
        assertFalse(screen().contains("Live site unavailable"));
    }
}
