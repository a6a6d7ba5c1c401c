package com.vallenor.library;

import com.vallenor.stubs.StubServer;

import java.io.IOException;

/**
 * The stub server of stubs/ on the address the app's settings name (config_server_url), started
 * once for the whole test run.
 */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    /**
     * The server, or null when one of another Robolectric sandbox (a test class of another
     * configuration, in the same JVM) already serves the address.
     */
    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = new StubServer().start(StubServer.DEFAULT_PORT);
            } catch (java.net.BindException inUse) {
                return null;
            } catch (IOException e) {
                throw new IllegalStateException("the stub server could not start", e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds (background work posts to it). */
    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
