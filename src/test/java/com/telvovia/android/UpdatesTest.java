/*
 * Checks how new website revisions reach the user: an in-app dialog shown once per new revision,
 * and a periodic background job that posts a notification once notifications are allowed. It also
 * checks the rules WebsiteNotice.read applies to the update response. Each publish call serves a
 * new revision. The tests then read back SharedPreferences, pending jobs and posted notifications
 * to prove each state.
 */
package com.telvovia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

public class UpdatesTest extends AppCase {
    @Test public void websiteNoticeShowsOncePerNewRevision() throws Exception {
        // The first revision seen, published before each test, is only recorded.
        start("", "Not now", "+120");
        SharedPreferences seen = app.get().getSharedPreferences("website_release_notice", 0);
        // Settles up to 20 times until the first revision is stored, because recording it may take
        // more than one pass.
        for (int i = 0; i < 20 && seen.getString("last_shown", "").isEmpty(); i++) Launch.settle();
        assertEquals("a".repeat(64), seen.getString("last_shown", ""));
        assertNull(Launch.dialog());
        publish('b');
        steps("+120");
        shows("--- dialog ---\nACME STUDIO 360°\nWebsite updated");
        // Dismissing with Later still counts revision b as shown, so the next poll stays silent
        // until c is published.
        steps("Later", "+120");
        assertNull(Launch.dialog());
        publish('c');
        steps("+120");
        shows("Website updated");
        steps("Refresh website");
        // Refresh must reload the web view exactly once.
        assertEquals(1, shadowOf(web()).getReloadInvocations());
    }

    @Test public void notificationsTurnOnNotifyOfNewRevisionsAndTurnOff() throws Exception {
        start("", "Turn on");
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        JobScheduler scheduler = app.get().getSystemService(JobScheduler.class);
        // No job may be scheduled before the permission is granted.
        assertNull(scheduler.getPendingJob(UpdateNotifications.JOB));
        steps("allow");
        JobInfo job = scheduler.getPendingJob(UpdateNotifications.JOB);
        // The job must survive a reboot and repeat without the app open.
        assertTrue(job.isPersisted() && job.isPeriodic());
        // The first revision the job sees is only recorded.
        steps("offline", "Use offline tools", "background");
        assertTrue(shadowOf(Launch.notifications()).getAllNotifications().isEmpty());
        publish('b');
        Launch.runJobs();
        Notification notice = shadowOf(Launch.notifications()).getNotification(UpdateNotifications.NOTICE);
        assertEquals("ACME STUDIO website updated", notice.extras.getCharSequence(Notification.EXTRA_TITLE));
        steps("notification");
        assertTrue(app.get().isLiveScreen());
        // Reopens the app with the SETTINGS action to reach the Turn off control.
        app.newIntent(new Intent(UpdateNotifications.SETTINGS));
        steps("Turn off");
        // Turning off both cancels the job and clears any notice already posted.
        assertNull(scheduler.getPendingJob(UpdateNotifications.JOB));
        assertTrue(shadowOf(Launch.notifications()).getAllNotifications().isEmpty());
    }

    @Test public void readAcceptsOnlyASmallJsonRevisionAnsweredDirectly() {
        String revision = publish('c');
        assertEquals(revision, WebsiteNotice.read());
        // The 88 covers the fixed JSON text plus the 64-character revision (13 + 64 + 9 + 2), so
        // the body is exactly 4096 characters and still accepted.
        body = "{\"revision\":\"" + revision + "\",\"pad\":\"" + "x".repeat(4096 - 88) + "\"}";
        assertEquals(4096, body.length());
        assertEquals(revision, WebsiteNotice.read());
        // One extra pad character makes 4097 characters, past the limit, so read must yield null.
        body = body.replace("\"}", "x\"}");
        assertNull(WebsiteNotice.read());
        // Republishing restores a valid body, so each later case breaks only one condition at a
        // time.
        publish('c');
        // A non-JSON content type is refused.
        type = "text/plain";
        assertNull(WebsiteNotice.read());
        publish('c');
        status = 500;
        assertNull(WebsiteNotice.read());
        // A redirect is refused too, because the revision must be answered directly.
        status = 302;
        assertNull(WebsiteNotice.read());
        // An uppercase revision is refused even with status 200, so only lowercase hex passes.
        body = "{\"revision\":\"" + revision.toUpperCase() + "\"}";
        status = 200;
        assertNull(WebsiteNotice.read());
    }
}
