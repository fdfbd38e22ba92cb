/*
 * The app's start under Robolectric: launches MainActivity from the app's launcher intent (with an
 * optional action), runs the steps given on the command line, prints what is on screen and writes
 * target/screen.png. Steps, split by ";": a text to tap (a button, a checkbox or a spinner item),
 * "hint=value" to type into a field, "+N" to let N seconds pass, "back", "offline" (the WebView
 * reports that the page can't be reached, as it does without a connection), "background" (leave the
 * app and run its scheduled jobs as Android's scheduler would), "notification" (tap the latest),
 * "allow" (grant the permissions the app asked for) and "wait N" (N real seconds, say to change the
 * content behind the update server meanwhile).
 * The tests use the same helpers to find and press what a user sees.
 */
package com.telvovia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        ActivityController<MainActivity> app = start(System.getProperty("action", ""));
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("> " + step.trim());
            step(app, step.trim());
        }
        System.out.println(screen(app.get()));
        png(app.get(), "target/screen.png");
        System.out.println("Screen written to target/screen.png");
    }

    /** Starts the app as the launcher does, with an optional intent action. */
    static ActivityController<MainActivity> start(String action) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telvovia.android");
        if (!action.isEmpty()) intent.setAction(action);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return app;
    }

    /** Runs the main looper while background reads finish and post back. */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    static void step(ActivityController<MainActivity> app, String step) throws Exception {
        if (step.startsWith("+")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step.substring(1))));
        else if (step.equals("back")) app.get().onBackPressed();
        else if (step.startsWith("wait ")) Thread.sleep(1000 * Long.parseLong(step.substring(5)));
        else if (step.equals("allow")) {
            ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
            shadowOf(app.get().getApplication()).grantPermissions(asked.requestedPermissions);
            app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        else if (step.equals("offline")) {
            WebView web = web(app.get());
            shadowOf(web).getWebViewClient().onReceivedError(web, request(web.getUrl(), true, false), new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        } else if (step.equals("background")) { app.pause().stop(); runJobs(); }
        else if (step.equals("notification")) {
            Notification latest = shadowOf(notifications()).getAllNotifications().get(0);
            app.restart().newIntent(shadowOf(latest.contentIntent).getSavedIntent()).resume();
        } else if (step.contains("=")) {
            field(app.get(), step.substring(0, step.indexOf('='))).setText(step.substring(step.indexOf('=') + 1));
        } else tap(app.get(), step);
        settle();
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Starts each scheduled job of the app's in a fresh service, as JobScheduler would. */
    static void runJobs() throws Exception {
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            JobService service = (JobService) Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            Constructor<?> make = JobParameters.class.getConstructors()[0];
            Object[] values = new Object[make.getParameterCount()];
            Class<?>[] types = make.getParameterTypes();
            for (int i = 0; i < values.length; i++) values[i] = types[i] == int.class ? job.getId() : types[i] == boolean.class ? false : null;
            boolean working = service.onStartJob((JobParameters) make.newInstance(values));
            for (int i = 0; i < 30 && working && !shadowOf(service).getIsJobFinished(); i++) settle();
        }
    }

    /** Presses the shown view with this text, or picks it in the spinner that lists it. */
    static void tap(Activity activity, String text) {
        View view = find(activity, text);
        // What a background read brings, such as a dialog, may take a moment to show.
        for (int i = 0; i < 20 && view == null && spinners(activity, text) == null; i++) {
            settle();
            view = find(activity, text);
        }
        if (view != null) { view.performClick(); return; }
        Spinner spinner = spinners(activity, text);
        if (spinner == null) throw new AssertionError("Nothing to tap: " + text + "\n" + screen(activity));
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
    }

    /** The shown spinner that lists this text. */
    static Spinner spinners(Activity activity, String text) {
        for (View view : views(activity)) {
            if (!(view instanceof Spinner)) continue;
            for (int i = 0; i < ((Spinner) view).getCount(); i++) {
                if (text.equals(String.valueOf(((Spinner) view).getItemAtPosition(i)))) return (Spinner) view;
            }
        }
        return null;
    }

    /** The shown view with this text, in the open dialog first. */
    static View find(Activity activity, String text) {
        for (View view : views(activity)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        }
        return null;
    }

    /** The shown field with this hint, in the open dialog first. */
    static EditText field(Activity activity, String hint) {
        for (View view : views(activity)) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        }
        throw new AssertionError("No field: " + hint);
    }

    /** The shown WebView, or null when the live view is hidden. */
    static WebView web(Activity activity) {
        return (WebView) views(activity).stream().filter(view -> view instanceof WebView).findFirst().orElse(null);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>();
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), all);
        collect(activity.getWindow().getDecorView(), all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        if (view.getVisibility() != View.VISIBLE) return;
        all.add(view);
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    /** The texts on screen, top to bottom, with the dialog, toast and notifications after them. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        if (dialog() != null) {
            out.append("--- dialog ---\n");
            describe(dialog().getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("--- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        for (Notification note : shadowOf(notifications()).getAllNotifications()) {
            out.append("--- notification: ").append(note.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(note.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) out.append("--- last app opened: ").append(started.getAction()).append(' ').append(started.getDataString() == null ? started.getExtras() : started.getDataString()).append('\n');
        return out.toString();
    }

    private static void describe(View root, StringBuilder out) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            String line = null;
            if (view instanceof WebView) line = "(web page: " + shadowOf((WebView) view).getLastLoadedUrl() + ")";
            else if (view instanceof Spinner) line = "[v " + ((Spinner) view).getSelectedItem() + "]";
            else if (view instanceof EditText) line = "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]";
            else if (view instanceof CheckBox) line = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText();
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) line = ((TextView) view).getText().toString();
            else if (view instanceof ImageView && view.getContentDescription() != null) line = "(image: " + view.getContentDescription() + ")";
            if (line != null) out.append(line).append('\n');
        }
    }

    /** Draws the window, and any dialog over it, into a PNG. */
    static void png(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            int width = bitmap.getWidth() * 9 / 10;
            box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
            box.layout(0, 0, width, box.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - width) / 2f, (bitmap.getHeight() - box.getMeasuredHeight()) / 2f);
            box.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
