/*
 * Tests how a church's URL-schemes feed becomes ExternalApp entries. One test loads church "9001"
 * in full from the stub server and checks which URLs resolve to a partner app and what that app
 * reports. The other feeds ExternalApp.parseJSON hand-made JSON, changing one field at a time on
 * the same object, to show that an entry is refused unless it has both a scheme and a non-blank
 * package.
 */
package com.vallenor.library.externalapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.model.Church;
import com.vallenor.library.repository.ChurchRepository;
import com.vallenor.library.repository.IOUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The partner apps of the church's app URL-schemes feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ExternalAppTest {

    @Test
    public void theChurchsSchemesFeedGivesTheAppForItsUrls() throws Exception {
        // Nothing else in this class starts the server, so this call must come before the load.
        TestServer.get();
        Church church = ChurchRepository.loadChurchFull(ChurchRepository.createChurch("9001"), IOUtils.SOURCE.LATEST_CONTENT);
        // the follow-up decoders run in the background
        TestServer.idleUntil(() -> church.getExternalAppForUrl("vallenorgive://give") != null);

        // The wait above used the scheme URL, and here an http URL of the church's give page must
        // resolve to the same app.
        ExternalApp app = church.getExternalAppForUrl("http://127.0.0.1:8765/churches/9001/give/now");
        assertNotNull(app);
        assertEquals("Vallenor Give", app.getName());
        assertEquals("com.vallenor.give", app.getAppPackage());
        // the feed's default text, with the app's name and the store filled in
        assertEquals("Install Vallenor Give from Play Store to open this link.", app.getFailureInstructionsMessage());
        // Another path under the same church resolves to no app, so matching goes beyond the
        // church's address.
        assertNull(church.getExternalAppForUrl("http://127.0.0.1:8765/churches/9001/other"));
    }

    @Test
    public void anAppWithoutAPackageIsRefused() throws Exception {
        // Only created, not loaded, so this test needs no server.
        Church church = ChurchRepository.createChurch("9001");
        // A package of a single space counts as missing.
        JSONObject json = new JSONObject("{\"id\":\"x\",\"appName\":\"X\",\"appScheme\":\"x://\",\"androidAppPackage\":\" \"}");
        assertNull(ExternalApp.parseJSON(church, json));
        // The package is now valid, but without a scheme the entry is still refused.
        json.remove("appScheme");
        json.put("androidAppPackage", "com.x");
        assertNull(ExternalApp.parseJSON(church, json));
        json.put("appScheme", "x://");
        // With both fields present an app is returned, and a URL that begins with its scheme is
        // valid for it.
        assertTrue(ExternalApp.parseJSON(church, json).isValidUrl("x://open"));
    }
}
