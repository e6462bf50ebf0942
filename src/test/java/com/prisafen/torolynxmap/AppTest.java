/*
 * Sets up the shared test base: it starts ToroService once for all subclasses and points the app
 * at it through the "torolynxmap.baseUrl" system property. Tests then drive the app with a few
 * helpers. waitFor steps Robolectric's main looper until a condition holds. complete turns a
 * WebServiceManager request into a blocking call. signIn logs in through that path. withBaseUrl
 * and deadBaseUrl briefly point the app at other servers so failure paths can be checked.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisafen.torolynxmap.api.ToroApiClient;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AppPreferences;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.ToroService;

/**
 * Runs the app against the web-service stand-in, started once and named by the base-URL setting.
 */
public abstract class AppTest {
    /**
     * Set up in a static initializer, so the service is running and the property is set before any
     * test in a subclass runs.
     */
    protected static final ToroService SERVICE = startService();

    private static ToroService startService() {
        try {
            ToroService service = new ToroService(ToroService.DATA);
            // The property holds the service's URL so that ToroApiClient reads it when it computes
            // its endpoint.
            System.setProperty("torolynxmap.baseUrl", service.getBaseUrl());
            return service;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lets the main looper and the network run until the condition holds, ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        // 1000 passes of 10 ms sleep give the ten-second limit. The looper is idled before each
        // check, so a condition met by queued main-thread work passes on the first pass without
        // sleeping.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Makes a request of the app's web-service manager and waits for its completion. */
    protected static void complete(Consumer<WebServiceManager.CompletionCallback> request) {
        // A one-element array lets the anonymous callback set the flag, because a captured local
        // must be effectively final.
        final boolean[] done = {false};
        request.accept(new WebServiceManager.CompletionCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onStatus(boolean unauthorized, boolean networkError) {
                // Any status report, whether unauthorized or a network error, fails the test at
                // once instead of waiting out the timeout.
                fail("request failed");
            }
        });
        waitFor(() -> done[0]);
    }

    /** Signs in as the login screen does, without its screen. */
    protected static void signIn(String user, String password) {
        complete(callback -> WebServiceManager.getInstance().login(user, password, callback));
        // The user name is stored only after the login completes, so a failed login fails the test
        // before anything is saved.
        AppPreferences.setUserName(user);
    }

    /** Runs the action with the app pointed at another base URL, then points it back. */
    protected static void withBaseUrl(String baseUrl, Runnable action) {
        // The client outlives a test's preferences: record its URL as a first run does.
        ToroApiClient.updateEndpoint();
        System.setProperty("torolynxmap.baseUrl", baseUrl);
        ToroApiClient.updateEndpoint();
        try {
            action.run();
        } finally {
            // Restored in finally, so the service URL is back in place even when the action
            // throws, and later tests are not left on the other URL.
            System.setProperty("torolynxmap.baseUrl", SERVICE.getBaseUrl());
            ToroApiClient.updateEndpoint();
        }
    }

    /** A base URL on which nothing answers. */
    protected static String deadBaseUrl() {
        // Port 0 makes the OS pick a free port. Closing the socket at the end of the try releases
        // it, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/app/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
