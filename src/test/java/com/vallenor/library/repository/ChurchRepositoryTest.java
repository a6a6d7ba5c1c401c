/*
 * Robolectric tests of ChurchRepository and ChurchDecoder on church 9001's XML document from the
 * test server. Two tests load through the repository: one is a full decode checked field by field.
 * The other is a second load asking for new content only, which must throw NoNewContentException
 * and leave the church as it was. Two more tests call ChurchDecoder directly with an IOUtils
 * subclass that rewrites the document it returns: one for another church id, and one whose date
 * cannot be parsed. Neither leaves a loaded church.
 */
package com.vallenor.library.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.vallenor.library.LibApplication;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.PeopleGroupsArea;
import com.vallenor.library.area.ServicesArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Service;
import com.vallenor.library.repository.church.ChurchDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

/** Loading and decoding the church document that the server serves (stubs/data/churches/9001.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ChurchRepositoryTest {

    @Before
    public void setUp() {
        TestServer.get();
    }

    @Test
    public void decodesTheChurchDocument() throws Exception {
        Church church = ChurchRepository.loadChurchFull(ChurchRepository.createChurch("9001"), IOUtils.SOURCE.LATEST_CONTENT);

        assertNotNull(church);
        assertTrue(church.isLoaded());
        assertEquals("Vallenor Community Church", church.getName());
        // Colours are compared as ints from Color.parseColor, so the decoder must yield the same
        // ARGB value, alpha included.
        assertEquals(Color.parseColor("#1E5AA8"), church.getThemeColor());
        assertEquals(Color.parseColor("#0D2F5E"), church.getNavBarColor());
        assertEquals("501", church.getOrganizationId());
        assertEquals("https://www.facebook.com/vallenorchurch", church.getFacebookURL());

        List<String> areaIds = new ArrayList<>();
        for (AbstractArea area : church.getAreas()) {
            areaIds.add(area.getId());
        }
        // containsAll leaves room for other areas; when the check fails, the message shows which
        // ids were found.
        assertTrue(areaIds.toString(), areaIds.containsAll(List.of("home", "alerts", "services", "groups")));
        assertTrue(church.getAreaById("groups") instanceof PeopleGroupsArea);
        ServicesArea services = (ServicesArea) church.getAreaById("services");
        List<Service> times = services.getServices();
        // The services area holds two service times, with Morning Worship first.
        assertEquals(2, times.size());
        assertEquals("Morning Worship", times.get(0).getTitle());
    }

    @Test
    public void anUnchangedDocumentGivesNoNewContent() throws Exception {
        Church church = ChurchRepository.loadChurchFull(ChurchRepository.createChurch("9001"), IOUtils.SOURCE.LATEST_CONTENT);
        assertNotNull(church);
        try {
            // The same church is loaded again with NEW_CONTENT_ONLY while the server's document is
            // unchanged, so there is nothing new to decode.
            ChurchRepository.loadChurchFull(church, IOUtils.SOURCE.NEW_CONTENT_ONLY);
            fail("an unchanged church document must raise NoNewContentException");
        } catch (Exception expected) {
            // (thrown through ChurchDecoder's @SneakyThrows, so undeclared)
            assertTrue(expected instanceof IOUtils.NoNewContentException);
            // the church keeps what it had
            assertEquals("Vallenor Community Church", church.getName());
        }
    }

    @Test
    public void aChurchIdThatIsNotTheDocumentsDecodesNothing() throws Exception {
        // the loader answers church 9003's address with the document of church 9001
        IOUtils loader = new IOUtils(LibApplication.getInstance()) {
            @Override
            public Element getXMLContent(String url, SOURCE source) throws IOException, NoNewContentException {
                return super.getXMLContent(url.replace("9003", "9001"), source);
            }
        };
        Church other = new Church("9003");
        // call() runs the decoder on the test's thread and returns its result directly.
        Church loaded = new ChurchDecoder(loader, Executors.newSingleThreadExecutor(), other,
                IOUtils.SOURCE.LATEST_CONTENT, Church.LOAD_LEVEL.FULL_LOADED).call();

        // The id mismatch leaves the church unloaded with no name: nothing from the other church's
        // document is copied in.
        assertFalse(loaded.isLoaded());
        assertNull(other.getName());
    }

    @Test
    public void aDocumentThatFailsToDecodeGivesNoChurch() throws Exception {
        // church 9001's document with a photo date that is no date: decoding fails after the reset
        IOUtils loader = new IOUtils(LibApplication.getInstance()) {
            @Override
            public Element getXMLContent(String url, SOURCE source) throws IOException, NoNewContentException {
                // cloneNode(true) copies the whole tree, so the edit below touches only this copy.
                Element root = (Element) super.getXMLContent(url, source).cloneNode(true);
                // Only the first lastPhotosUpdate element is changed; a document without one would
                // make item(0) null and throw here.
                root.getElementsByTagName("lastPhotosUpdate").item(0).setTextContent("soon");
                return root;
            }
        };
        Church church = new Church("9001");
        // A failed decode comes back as null rather than as a thrown exception.
        assertNull(new ChurchDecoder(loader, Executors.newSingleThreadExecutor(), church,
                IOUtils.SOURCE.LATEST_CONTENT, Church.LOAD_LEVEL.FULL_LOADED).call());
        assertFalse(church.isLoaded());
    }
}
