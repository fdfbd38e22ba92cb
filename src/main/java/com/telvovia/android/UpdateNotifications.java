/*
 * Manages opt-in background alerts about new website revisions. Shared preferences hold the opt-in
 * flag, whether the user was already prompted, and "last_shown", the last revision seen, which the
 * in-app notice also reads and writes. enable and disable change the flag and then call sync,
 * which schedules or cancels the periodic job. The job calls publishIfNew, which posts a
 * notification only while foreground is false.
 */
package com.telvovia.android;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

final class UpdateNotifications {
   static final String CHANNEL = "website_updates";
   static final int PERMISSION = 712;
   static final int JOB = 713;
   static final int NOTICE = 714;
   static final String LATEST = "com.telvovia.android.OPEN_LATEST";
   static final String SETTINGS = "com.telvovia.android.UPDATE_SETTINGS";
   /**
    * While true, both the job and publishIfNew do nothing.
    */
   static boolean foreground;
   /**
    * The job runs about every 30 minutes (1,800,000 ms), within a 10-minute flex window.
    */
   private static final long PERIOD = 1_800_000L;
   private static final long FLEX = 600_000L;

   private UpdateNotifications() {
   }

   private static SharedPreferences prefs(Context context) {
      return context.getSharedPreferences("website_release_notice", Context.MODE_PRIVATE);
   }

   static boolean optedIn(Context context) {
      return prefs(context).getBoolean("notifications_opt_in", false);
   }

   static boolean firstPrompt(Context context) {
      return !prefs(context).getBoolean("notifications_prompted", false);
   }

   static void markPrompt(Context context) {
      prefs(context).edit().putBoolean("notifications_prompted", true).apply();
   }

   /**
    * Re-creating an existing channel keeps its user-chosen importance, so this can run on every
    * sync and enable.
    */
   static void channel(Context context) {
      NotificationChannel channel = new NotificationChannel(
         CHANNEL, "Website updates", NotificationManager.IMPORTANCE_DEFAULT
      );
      channel.setDescription("New versions of the ACME STUDIO website.");
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
   }

   /**
    * True only when the user opted in, on Android 13 and later the notification permission is
    * granted, app notifications are on, and the channel exists and is not blocked.
    */
   static boolean enabled(Context context) {
      if (!optedIn(context)) {
         return false;
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
         && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
         return false;
      } else {
         NotificationManager manager = context.getSystemService(NotificationManager.class);
         NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
         return manager.areNotificationsEnabled()
            && channel != null
            && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
      }
   }

   static void enable(Activity activity) {
      // The opt-in is stored first because enabled and sync both read it.
      prefs(activity).edit().putBoolean("notifications_opt_in", true).apply();
      channel(activity);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
         && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
         // The answer arrives later with code PERMISSION; the sync below still sees the permission
         // as not granted and cancels the job.
         activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
      } else if (!enabled(activity)) {
         openSettings(activity);
      }

      sync(activity);
   }

   static void disable(Context context) {
      prefs(context).edit().putBoolean("notifications_opt_in", false).apply();
      // Removes any alert already posted for a revision.
      context
         .getSystemService(NotificationManager.class)
         .cancel(NOTICE);
      sync(context);
   }

   /**
    * Tries the channel screen first, then the app-wide screen; if neither exists nothing happens.
    */
   static void openSettings(Activity activity) {
      Intent channelIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
         .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
         .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);

      try {
         activity.startActivity(channelIntent);
      } catch (ActivityNotFoundException missingChannelScreen) {
         try {
            activity.startActivity(
               new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
            );
         } catch (ActivityNotFoundException missingAppScreen) {
         }
      }
   }

   static void sync(Context context) {
      channel(context);
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      // When alerts are off the job is cancelled; an already pending job is left alone so its
      // period is not restarted.
      if (!enabled(context)) {
         scheduler.cancel(JOB);
      } else if (scheduler.getPendingJob(JOB) == null) {
         JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, WebsiteUpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD, FLEX)
            .setPersisted(true)
            .build();
         scheduler.schedule(job);
      }
   }

   static void publishIfNew(Context context, String revision) {
      if (!foreground && enabled(context) && SiteLinks.validRevision(revision)) {
         SharedPreferences preferences = prefs(context);
         String lastShown = preferences.getString("last_shown", "");
         // An empty default also lands here.
         if (!SiteLinks.validRevision(lastShown)) {
            // First known revision is only recorded, not announced
            preferences.edit().putString("last_shown", revision).apply();
         } else if (WebsiteUpdatePolicy.shouldNotify(revision, lastShown, foreground, true)) {
            // The intent opens the main screen with action LATEST.
            PendingIntent open = PendingIntent.getActivity(
               context,
               NOTICE,
               new Intent(context, MainActivity.class)
                  .setAction(LATEST)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                     | Intent.FLAG_ACTIVITY_CLEAR_TOP),
               PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification notification = new Notification.Builder(context, CHANNEL)
               .setSmallIcon(R.drawable.ic_website_update)
               .setContentTitle("ACME STUDIO website updated")
               .setContentText("Tap to see the latest version of the website.")
               .setContentIntent(open)
               .setAutoCancel(true)
               .setOnlyAlertOnce(false)
               .setVisibility(Notification.VISIBILITY_PUBLIC)
               .build();

            // last_shown advances only after a successful post, so if the permission was revoked
            // the same revision is tried again on the next run.
            try {
               context.getSystemService(NotificationManager.class)
                  .notify(NOTICE, notification);
               preferences.edit().putString("last_shown", revision).apply();
            } catch (SecurityException permissionWasRevoked) {
            }
         }
      }
   }
}
