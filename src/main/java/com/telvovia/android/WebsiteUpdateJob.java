/*
 * Background job that fetches the published revision over the job's network and hands it to
 * publishIfNew. Each start bumps a generation counter, and the result comes back on the main
 * thread, where it is dropped if a stop or destroy has bumped the counter since.
 */
package com.telvovia.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class WebsiteUpdateJob extends JobService {
   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   private Future<?> running;
   // Bumped on stop/destroy so stale results are ignored
   private int generation;

   @Override
   public boolean onStartJob(JobParameters parameters) {
      if (UpdateNotifications.enabled(this) && !UpdateNotifications.foreground) {
         int startGeneration = ++this.generation;
         // From API 28 the fetch uses the network the scheduler granted; earlier it uses the
         // default route.
         Network network = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? parameters.getNetwork() : null;
         this.running = this.executor.submit(() -> {
            String revision = WebsiteNotice.read(network);
            this.mainHandler.post(() -> {
               if (startGeneration == this.generation) {
                  this.running = null;
                  UpdateNotifications.publishIfNew(this, revision);
                  this.jobFinished(parameters, false);
               }
            });
         });
         // True tells the scheduler work continues; jobFinished with false ends it without a
         // retry.
         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean onStopJob(JobParameters parameters) {
      ++this.generation;
      if (this.running != null) {
         this.running.cancel(true);
         this.running = null;
      }

      // False asks for no retry of this run; the periodic schedule stays.
      return false;
   }

   @Override
   public void onDestroy() {
      ++this.generation;
      this.executor.shutdownNow();
      super.onDestroy();
   }
}
