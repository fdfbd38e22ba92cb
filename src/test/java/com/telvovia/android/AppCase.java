/*
 * Base of the app's tests: a local update server whose answer each test sets, pointed at through
 * the app's own setting before any check runs, and the launcher's helpers to drive MainActivity.
 */
package com.telvovia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static int status;
    static String type;
    static String body;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // A redirect points at /moved, which always answers a good revision of f's.
                boolean moved = exchange.getRequestURI().getPath().equals("/moved");
                byte[] bytes = (moved ? "{\"revision\":\"" + "f".repeat(64) + "\"}" : body).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", moved ? "application/json" : type);
                exchange.getResponseHeaders().set("Location", "/moved");
                exchange.sendResponseHeaders(moved ? 200 : status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            });
            server.start();
            System.setProperty("telvovia.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app-update.json");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Has the server answer with a good revision made of one repeated hex digit. */
    static String publish(char digit) {
        String revision = String.valueOf(digit).repeat(64);
        status = 200;
        type = "application/json";
        body = "{\"revision\":\"" + revision + "\"}";
        return revision;
    }

    ActivityController<MainActivity> app;

    @Before public void answerFirstRevision() { publish('a'); }

    void start(String action, String... steps) throws Exception {
        app = Launch.start(action);
        steps(steps);
    }

    void steps(String... steps) throws Exception {
        for (String step : steps) Launch.step(app, step);
    }

    /** Closes the app and opens it again from the launcher. */
    void restart(String... steps) throws Exception {
        app.pause().stop().destroy();
        start("", steps);
    }

    String screen() { return Launch.screen(app.get()); }

    /** Waits a moment for the texts, as a background read may bring them. */
    void shows(String... texts) {
        for (int i = 0; i < 20 && !Arrays.stream(texts).allMatch(screen()::contains); i++) Launch.settle();
        String screen = screen();
        for (String text : texts) assertTrue(text + " not in:\n" + screen, screen.contains(text));
    }

    Intent opened() { return shadowOf(app.get()).getNextStartedActivity(); }

    WebView web() { return Launch.web(app.get()); }
}
