/*
 * Tests the notes list of church 9001 and the fill-in notes page opened from it. Before each test,
 * openTheLatestNote() opens the church and selects "notes". It waits for three bound rows, taps
 * the first and keeps the detail fragment and its WebView in fields. The tests then act for the
 * page by hand. They read the last script the app evaluated from the WebView shadow and pass an
 * answer to its callback. They read what the app stored by calling notesInterface.getStoredNotes
 * through reflection. E-mail tests drive the dialog through emailDialog() and findEditText(). The
 * save test waits for a local file written from the server's answer.
 */
package com.vallenor.library.features.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.DownloadsArea;
import com.vallenor.library.area.NotesArea;
import com.vallenor.library.features.webbrowser.WebBrowserTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The notes area "notes" of church 9001: its list, and the fill-in notes page of a
 * note. The pages' JavaScript does not run in the host's WebView: the tests play the page's part
 * (its answers to the app's calls, its calls to notesInterface).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class NotesTest {
    /**
     * The page of the first row, on the local stub server. It is both the URL the detail screen
     * must load and the key the fill-in notes are stored under.
     */
    private static final String PAGE = "http://127.0.0.1:8765/churches/9001/notes/podcast-3.html";

    private ChurchActivity activity;
    private Fragment noteFragment;
    private WebView web;

    @Before
    public void openTheLatestNote() {
        activity = WebBrowserTest.openChurch();
        Fragment list = WebBrowserTest.select(activity, "notes");
        assertTrue(list instanceof NotesFragment);
        RecyclerView rows = list.requireView().findViewById(R.id.itemsRecyclerView);
        // Both the adapter count and the child count must reach 3. getChildAt() below needs
        // laid-out rows, not only adapter data.
        TestServer.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3 && rows.getChildCount() == 3);
        assertEquals("Light on the Harbour - Notes", ((TextView) rows.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("Setting Sail - Notes", ((TextView) rows.getChildAt(2).findViewById(R.id.itemTitle)).getText().toString());

        // The click commits the fragment change through the main looper. Idling runs it before
        // content_frame is read.
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        noteFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(noteFragment instanceof NoteDetailFragment);
        web = WebBrowserTest.webView(noteFragment);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The interface object is fetched by its registered name and its class is not referenced here,
     * so getStoredNotes(String) is found and invoked by reflection. setAccessible lets the call
     * through even if the class or method is not public. The result is the stored JSON text for
     * the URL, "{}" when nothing is stored.
     */
    private String storedNotes(String url) throws Exception {
        Object notesInterface = shadowOf(web).getJavascriptInterface("notesInterface");
        Method getStoredNotes = notesInterface.getClass().getMethod("getStoredNotes", String.class);
        getStoredNotes.setAccessible(true);
        return (String) getStoredNotes.invoke(notesInterface, url);
    }

    @Test
    public void theNotesAreStoredOnLeavingThePageAndGivenBackToIt() throws Exception {
        // A freshly opened note has nothing stored yet.
        assertEquals("{}", storedNotes(PAGE));

        // a link of the page is followed: the fill-ins are asked for and stored
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/churches/9001/pages/welcome.html");
        assertEquals("JSON.parse(getFillinNotes());", shadowOf(web).getLastEvaluatedJavascript());
        // This is the page's reply to getFillinNotes(). Storing it happens in the callback, so
        // without this call nothing would be saved.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"blank1\":\"saved\",\"blank2\":\"anchor\"}");

        assertEquals("{\"blank1\":\"saved\",\"blank2\":\"anchor\"}", storedNotes(PAGE));
        // Notes are kept per page URL: another note's page still gets the empty object.
        assertEquals("{}", storedNotes("http://127.0.0.1:8765/churches/9001/notes/podcast-1.html"));
        // once the page is loaded again it is filled with them
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertEquals("hideButton();populateFillinNotes(notesInterface.getStoredNotes('" + PAGE + "'));",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * Taps the e-mail button, finds the dialog's text field by walking its decor view, types the
     * address and presses the positive button. The looper is idled after the tap and after the
     * press, so the dialog and whatever follows it are shown. It returns the input dialog, not any
     * error dialog opened after it.
     */
    private AlertDialog emailDialog(String address) {
        noteFragment.requireView().findViewById(R.id.email_notes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * A depth-first search that checks the view itself before its children, in child order. It
     * returns the first EditText found, or null if the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void anInvalidAddressIsRefusedAndAValidOneIsKeptAndHandedToThePage() {
        emailDialog("member at vallenor");
        // After an invalid address the latest dialog is the error message, not the input dialog.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter a valid e-mail address.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNotEquals("sendUserNotesToEmailFinal('member at vallenor');", shadowOf(web).getLastEvaluatedJavascript());
        // A refused address is not stored for church 9001.
        assertEquals(null, NotesArea.Companion.getEmail("9001"));

        AlertDialog dialog = emailDialog("member@vallenor-church.test");
        // A valid address is passed to the page's script in single quotes and stored for church
        // 9001.
        assertEquals("sendUserNotesToEmailFinal('member@vallenor-church.test');", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("member@vallenor-church.test", NotesArea.Companion.getEmail("9001"));
        // the next time the address is offered again
        noteFragment.requireView().findViewById(R.id.email_notes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each tap builds a new dialog rather than reshowing the old one. The stored address then
        // has to be filled in again from storage.
        assertNotEquals(dialog, again);
        assertEquals("member@vallenor-church.test", findEditText(again.getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void savingPostsTheNotesAndWritesTheServersAnswerToTheLocalFile() throws Exception {
        noteFragment.requireView().findViewById(R.id.save_notes_button).performClick();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The save script carries the page URL and asks the page for its fill-ins. The script text
        // is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(js, js.contains("'url': '" + PAGE + "'") && js.contains("getFillinNotes()"));
        // the page's answer: the JSON of {url, json: the fill-ins as a JSON text}
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "{\"url\":\"" + PAGE + "\",\"json\":\"{\\\"blank1\\\":\\\"saved\\\",\\\"blank2\\\":\\\"anchor & hope\\\"}\"}");

        NotesArea area = (NotesArea) activity.getChurch().getAreaById("notes");
        // The file's path comes from the note found by PAGE and from PAGE. It is written after the
        // server answers, so its existence is polled.
        File file = DownloadsArea.getSermonNotesLocalFile(area.getNoteByUrl(PAGE), PAGE);
        TestServer.idleUntil(file::exists);
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file holds the server's HTML answer, with the fill-in's "&" written as "&amp;".
        assertTrue(saved, saved.contains("<h1>Sermon notes</h1>") && saved.contains("<dd>anchor &amp; hope</dd>"));
        // and the notes are stored on the device too
        assertEquals("{\"blank1\":\"saved\",\"blank2\":\"anchor & hope\"}", storedNotes(PAGE));
    }
}
