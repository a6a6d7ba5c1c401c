/*
 * Robolectric tests of WebBrowserFragment on church 9001's link area. The public static helpers
 * open the church's ChurchActivity and wait until it has loaded. They select an area and idle the
 * main looper so its fragment is in the content frame, then fetch the WebView the fragment adds to
 * its placeholder. The tests drive the WebView's clients through Robolectric's shadows: page
 * loading and the spinner, links leaving the app, downloads, mixed content, and the location
 * prompt.
 */
package com.vallenor.library.features.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.features.WebBrowserFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The in-app web browser on the link area "welcome" of church 9001. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class WebBrowserTest {
    /**
     * This is the URL the welcome area must load; the last loaded URL is compared to it exactly,
     * so the fragment must not alter it.
     */
    private static final String WELCOME = "http://127.0.0.1:8765/churches/9001/pages/welcome.html";

    public static ChurchActivity openChurch() {
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class);
        intent.putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        ChurchActivity activity = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        // The church loads after setup() returns, so this polls until the church, its loaded flag
        // and the area are all set. The null check keeps the lambda from throwing while it polls.
        TestServer.idleUntil(() -> activity.getChurch() != null && activity.getChurch().isLoaded() && activity.getArea() != null);
        return activity;
    }

    public static Fragment select(ChurchActivity activity, String areaId) {
        activity.selectArea(activity.getChurch().getAreaById(areaId), null);
        // Selecting posts work to the main looper; idling runs it so that the content frame holds
        // the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static WebView webView(Fragment fragment) {
        // The WebView must be the placeholder's first child; any other view there makes the cast
        // fail.
        return (WebView) ((ViewGroup) fragment.requireView().findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    @Test
    public void theLinkAreaLoadsItsUrlAndSendsOtherSchemesOut() {
        ChurchActivity activity = openChurch();
        Fragment fragment = select(activity, "welcome");

        assertTrue(fragment instanceof WebBrowserFragment);
        assertEquals("welcome", activity.getArea().getId());
        WebView web = webView(fragment);
        assertEquals(WELCOME, shadowOf(web).getLastLoadedUrl());
        View spinner = fragment.requireView().findViewById(R.id.waitSpinnerProgressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself, and that
        // callback must hide the spinner.
        shadowOf(web).getWebViewClient().onPageFinished(web, WELCOME);
        assertEquals(View.GONE, spinner.getVisibility());

        // a link of the page to a scheme the in-app browser cannot show leaves the app
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:office@vallenor-church.test"));
        // Returning true means the client handled the link itself, by starting an ACTION_VIEW
        // intent with the link as its data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:office@vallenor-church.test", started.getDataString());
        // a web link stays in it
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WELCOME + "#more"));

        // a file the page offers goes to the download manager
        String file = "http://127.0.0.1:8765/churches/9001/pages/bulletin.pdf";
        // The arguments are the URL, a user agent, the Content-Disposition header, the MIME type,
        // and a content length of 100.
        shadowOf(web).getDownloadListener().onDownloadStart(file, "agent", "attachment; filename=\"bulletin.pdf\"", "application/pdf", 100);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Exactly one request is enqueued, and the query below checks that its URI is the file's
        // own URL.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(file, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsItAndASecurePageNoPlainContent() {
        ChurchActivity activity = openChurch();
        WebView web = webView(select(activity, "welcome"));
        // Mixed content is never allowed, so an https page cannot load http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        List<Boolean> answers = new ArrayList<>();
        // The callback records each allow flag the fragment passes back; the list's size shows
        // whether an answer arrived before a button was pressed.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        // The loop presses negative first, then positive. Each round prompts again, checks that no
        // new answer came before the click, and then clicks that round's button.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.org", callback);
            shadowOf(Looper.getMainLooper()).idle();
            // Before the first click there are no answers; before the second there is only the
            // first, denied one.
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? 0 : 1, answers.size());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The denial gave false and the permission gave true, in that order.
        assertEquals(List.of(false, true), answers);
    }
}
