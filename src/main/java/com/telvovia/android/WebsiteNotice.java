/*
 * Polls a small JSON file for the published website revision while the live screen shows, and
 * offers a refresh dialog when it changes. start and stop switch a two-minute repeating check on
 * the main thread. Each check hands the network read to one background thread and posts the result
 * back to the main thread before touching UI. read also serves the background job, and show shares
 * "last_shown" with it so each revision is announced once.
 */
package com.telvovia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class WebsiteNotice {
   // The system property points the check at another server, such as stubs/UpdateServer.java.
   private static final String UPDATE_URL = System.getProperty("telvovia.update.url", "https://shop.example/app-update.json");
   private static final long POLL_MS = 120_000L;
   private final MainActivity ui;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * One shared Runnable, so removeCallbacks can find and cancel earlier posts.
    */
   private final Runnable pulse = this::check;
   private boolean active;
   private boolean destroyed;
   private boolean inFlight;

   WebsiteNotice(MainActivity ui) {
      this.ui = ui;
   }

   void start() {
      this.active = true;
      // Removing pending pulses first means calling start twice still leaves a single loop.
      this.handler.removeCallbacks(this.pulse);
      this.handler.post(this.pulse);
   }

   void stop() {
      this.active = false;
      this.handler.removeCallbacks(this.pulse);
   }

   void destroy() {
      this.destroyed = true;
      this.stop();
      // Queued reads are interrupted, and check never reschedules after this.
      this.executor.shutdownNow();
   }

   private void check() {
      if (this.active && !this.destroyed) {
         // The next pulse is posted before the read starts, so polling keeps its 120-second rhythm
         // even during a slow read.
         this.handler.postDelayed(this.pulse, POLL_MS);
         // inFlight prevents overlapping reads; a pulse that comes while a read is still running
         // is skipped.
         if (!this.inFlight && this.ui.isLiveScreen()) {
            this.inFlight = true;
            this.executor.execute(() -> {
               String revision = read();
               this.handler.post(() -> {
                  this.inFlight = false;
                  // State is checked again because the screen may have changed or polling stopped
                  // during the read.
                  if (this.active && !this.destroyed && this.ui.isLiveScreen() && !this.ui.isFinishing()) {
                     this.show(revision);
                  }
               });
            });
         }
      }
   }

   static String read() {
      return read(null);
   }

   // Returns the published revision hash, or null on any failure or invalid response
   static String read(Network network) {
      HttpURLConnection connection = null;

      try {
         URL url = new URL(UPDATE_URL);
         connection = (HttpURLConnection)(network == null ? url.openConnection() : network.openConnection(url));
         connection.setConnectTimeout(4500);
         connection.setReadTimeout(4500);
         // Redirects are not followed, so a 3xx answer yields null.
         connection.setInstanceFollowRedirects(false);
         connection.setUseCaches(false);
         connection.setRequestProperty("Accept", "application/json");
         // A non-200 status, a missing content type or a type not starting with
         // "application/json" returns null.
         if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getContentType() != null) {
            if (connection.getContentType().startsWith("application/json")) {
               try (InputStream input = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                  byte[] chunk = new byte[1024];

                  int read;
                  // Example: chunks totalling exactly 4096 bytes pass; one more byte makes 4097
                  // and returns null.
                  while ((read = input.read(chunk)) != -1) {
                     // Reject bodies larger than 4 KB
                     if (buffer.size() + read > 4096) {
                        return null;
                     }

                     buffer.write(chunk, 0, read);
                  }

                  // A missing "revision" gives an empty string, which validRevision rejects.
                  String revision = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)).optString("revision");
                  return SiteLinks.validRevision(revision) ? revision : null;
               }
            }

            return null;
         }

         return null;
      } catch (Exception e) {
         // Any exception, including a 4500 ms timeout, yields null; finally still disconnects.
         return null;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   private void show(String revision) {
      if (revision != null && this.ui.canShowWebsiteNotice()) {
         SharedPreferences preferences = this.ui.getSharedPreferences("website_release_notice", Context.MODE_PRIVATE);
         String lastShown = preferences.getString("last_shown", "");
         // As in the background job, the first revision seen is only recorded, not announced.
         if (!SiteLinks.validRevision(lastShown)) {
            preferences.edit().putString("last_shown", revision).apply();
            return;
         }

         // Skips revisions already shown here or already announced by the background notification.
         if (!WebsiteUpdatePolicy.isNew(revision, lastShown)) {
            return;
         }

         LinearLayout body = this.ui.stack(true);
         body.setPadding(this.ui.dp(23), this.ui.dp(20), this.ui.dp(23), this.ui.dp(8));
         this.ui.kicker(body, "ACME STUDIO 360\u00b0");
         this.ui.headline(body, "Website updated");
         this.ui.line(
            body,
            "A new version of ACME STUDIO is live. Refresh to see the latest changes.",
            17,
            false
         );
         new AlertDialog.Builder(this.ui)
            .setView(body)
            .setNegativeButton("Later", null)
            .setPositiveButton("Refresh website", (dialog, which) -> this.ui.refreshLiveSite())
            .show();
         // Recorded once the dialog is shown, whether or not the user refreshes.
         preferences.edit().putString("last_shown", revision).apply();
      }
   }
}
