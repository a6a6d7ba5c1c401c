/*
 * Checks both outcomes of the app's start. In the first, the launcher, once initialization has
 * finished against the stub server, opens ChurchActivity for church "9001". In the second, the
 * server is stopped first, the no-connection dialog appears and the initialization flag reads
 * false. The second test brings the server back up afterwards, because the one server is shared by
 * the later test classes in the JVM.
 */
package com.vallenor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.vallenor.stubs.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start: LibApplication's initialization, then the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class StartTest {

    /** The server answers before LibApplication starts to initialize, as it does at a real start. */
    @BeforeClass
    public static void startServer() {
        TestServer.get();
    }

    @Test
    public void launcherOpensTheHomeChurchOnceTheAppIsInitialized() {
        LibApplication app = (LibApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The flag is asserted only after the launcher has started an activity, since
        // initialization finishes on background work that posts to the main looper.
        TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChurchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("9001", started.getStringExtra(LibApplication.XTRA_CHURCH_ID));
        assertTrue(app.isAsyncInitializedSucessfully());
        assertNotNull(activity);
    }

    @Test
    public void failedInitializationShowsTheNoConnectionDialog() throws Exception {
        StubServer server = TestServer.get();
        server.stop();
        try {
            LibApplication app = (LibApplication) RuntimeEnvironment.getApplication();
            Robolectric.buildActivity(MainActivity.class).setup();

            // Waits for any dialog at all, and the cast below fails if that dialog is not an
            // AlertDialog.
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(Boolean.FALSE, app.isAsyncInitializedSucessfully());
        } finally {
            // Restarting in finally keeps the address served even when an assertion above fails.
            server.start(StubServer.DEFAULT_PORT);
        }
    }
}
