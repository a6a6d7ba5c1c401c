/*
 * Robolectric test of AppsDeviceRepository.register against the test server, which records each
 * device request body. The test clears those bodies, registers one push token, and checks that
 * exactly one body went out. That body must be a REGISTER request with the token, the app's
 * package name, a 36-character device id, church 9001 as favorite home, and the custom-app flag
 * set.
 */
package com.vallenor.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenor.library.LibApplication;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The device's registration with the apps server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class AppsDeviceRepositoryTest {

    @Test
    public void registrationSendsTheDeviceAndItsChurches() throws Exception {
        StubServer server = TestServer.get();
        // Bodies recorded before this point would spoil the count of one checked below.
        server.clearDeviceBodies();
        LibApplication app = LibApplication.getInstance();

        assertTrue(AppsDeviceRepository.INSTANCE.register("push-token-1"));

        List<String> bodies = server.deviceBodies();
        assertEquals(1, bodies.size());
        JSONObject body = new JSONObject(bodies.get(0));
        assertEquals("REGISTER", body.getString("type"));
        assertEquals("push-token-1", body.getString("device_id"));
        assertEquals(app.getPackageName(), body.getString("package_id"));
        // a device uuid (the repository object keeps the application of the process it began in)
        assertEquals(36, body.getString("cyvaro_device_id").length());
        assertEquals("9001", body.getString("favorite_home_id"));
        assertTrue(body.getBoolean("is_custom_app"));
    }
}
