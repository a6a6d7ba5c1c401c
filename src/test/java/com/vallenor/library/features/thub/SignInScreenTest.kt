/*
 * Walks through magic-link sign-in on church 9001's screen the way a user would: the user bottom
 * sheet, the e-mail page, following the mailed link through IdentityCallbackActivity, and my
 * details. setUp builds the church activity and waits for the church and its area, and tearDown
 * logs out after each test. sendLink fills and submits the e-mail page. followMailedLink checks
 * that the link resolves to the callback activity, that the callback forwards the link's
 * parameters, and that the screen removes them once handled. The other tests close the sheet while
 * a link is being sent, and sign out from the sheet.
 */
package com.vallenor.library.features.thub

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyvaro.kmm.thub.TCMTHubService
import com.google.android.material.textfield.TextInputLayout
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.ShadowGoogleApiAvailability
import com.vallenor.library.TestServer
import com.vallenor.library.features.thub.identity.IdentityCallbackActivity
import com.vallenor.library.features.thub.identity.MagicLinkSendEmailFragment
import com.vallenor.library.features.thub.identity.MagickLinkIdentityProvider
import com.vallenor.library.features.thub.identity.MagickLinkIdentityProvider.MagickLinkLoginParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Magic-link sign-in on church 9001's screen, as a user runs it: the user bottom sheet, the e-mail
 * page, the stand-in's mailed link followed through IdentityCallbackActivity, my details.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class SignInScreenTest {

    /**
     * Built in setUp for each test; followMailedLink delivers new intents through it.
     */
    private lateinit var controller: ActivityController<ChurchActivity>

    @Before
    fun setUp() {
        TestServer.get()
        val intent = Intent(RuntimeEnvironment.getApplication(), ChurchActivity::class.java)
            .putExtra(LibApplication.XTRA_CHURCH_ID, "9001")
        controller = Robolectric.buildActivity(ChurchActivity::class.java, intent).setup()
        // Tests begin only once the church is loaded and an area is selected, since opening the
        // user account needs the screen in that state.
        TestServer.idleUntil { controller.get().church?.isLoaded == true && controller.get().area != null }
    }

    @After
    fun tearDown() {
        // Logging out after each test means every test starts signed out, whatever the previous
        // test did.
        THubManager.logout()
    }

    /**
     * The sheet's page in the authentication container; it is null when the user sheet is closed.
     */
    private fun sheet(): Fragment? = controller.get().supportFragmentManager.findFragmentById(R.id.authentication_content)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Follows the magic link mailed to the e-mail as Android would: the link opens
     * IdentityCallbackActivity, which hands it with its parameters to the church screen; the
     * screen takes them off its intent.
     */
    private fun followMailedLink(email: String) {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(TCMTHubService.mailedMagicLink(email)))
        // Resolving the link through the package manager checks that the manifest routes it to
        // IdentityCallbackActivity.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)
        assertEquals(IdentityCallbackActivity::class.java.name, resolved!!.activityInfo.name)
        val callback = Robolectric.buildActivity(IdentityCallbackActivity::class.java, link).setup().get()
        val forwarded = shadowOf(callback).nextStartedActivity
        val provider = MagickLinkIdentityProvider()
        // The token, code and flow query parameters must all be present; !! fails on any that is
        // missing.
        val parameters = link.data!!.let { MagickLinkLoginParameters(it.getQueryParameter("token")!!, it.getQueryParameter("code")!!, it.getQueryParameter("flow")!!) }
        // The forwarded extras must carry exactly the parameters taken from the link.
        assertEquals(parameters, provider.extractLoginParameters(forwarded.extras))
        controller.newIntent(forwarded)
        idle()
        // Once the screen has handled the intent, the parameters are no longer in its extras, so
        // extracting them again gives null.
        assertNull(provider.extractLoginParameters(controller.get().intent.extras))
    }

    private fun sendLink(email: String) {
        // The cast fails unless the sheet is on the e-mail page.
        val page = sheet() as MagicLinkSendEmailFragment
        page.requireView().findViewById<TextView>(R.id.email_text)!!.text = email
        page.requireView().findViewById<Button>(R.id.sendLinkButton)!!.performClick()
        idle()
    }

    @Test
    fun aMagicLinkSignsInAndMyDetailsShowTheProfile() {
        val activity = controller.get()
        activity.openUserAccount()
        idle()
        sheet()!!.requireView().findViewById<View>(R.id.sign_in_button)!!.performClick()
        idle()
        assertTrue(sheet() is MagicLinkSendEmailFragment)

        // an invalid e-mail is refused on the page
        sendLink("not-an-email")
        // The address "not-an-email" is refused on the page itself, with the validation message
        // shown on the e-mail field.
        assertEquals(activity.getString(R.string.email_validation_error),
            sheet()!!.requireView().findViewById<TextInputLayout>(R.id.email)!!.error)

        sendLink("dana@example.org")
        // A dialog appears once the link has been sent; the stub service must then hold a mailed
        // link for the address.
        TestServer.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(TCMTHubService.mailedMagicLink("dana@example.org"))

        followMailedLink("dana@example.org")
        // A People user id marks the profile as fetched, after which the e-mail and the closed
        // sheet are checked.
        TestServer.idleUntil { THubManager.user?.peopleUserId != null }
        assertEquals("dana@example.org", THubManager.user!!.email)
        TestServer.idleUntil { sheet() == null }

        activity.openUserAccount()
        idle()
        sheet()!!.requireView().findViewById<View>(R.id.my_details_button)!!.performClick()
        idle()
        assertTrue(sheet() is MyDetailsFragment)
        TestServer.idleUntil { sheet()!!.requireView().findViewById<TextView>(R.id.coreInfoEmail)!!.text.toString() == "dana@example.org" }
        // The campus line of my details shows the church's name.
        assertEquals(activity.church!!.name, sheet()!!.requireView().findViewById<TextView>(R.id.churchInfoCampus)!!.text.toString())
    }

    @Test
    fun closingTheSheetAsTheLinkIsSentDropsTheSending() {
        val activity = controller.get()
        activity.openUserAccount()
        idle()
        sheet()!!.requireView().findViewById<View>(R.id.sign_in_button)!!.performClick()
        idle()
        val page = sheet() as MagicLinkSendEmailFragment
        page.requireView().findViewById<TextView>(R.id.email_text)!!.text = "gus@example.org"
        page.requireView().findViewById<Button>(R.id.sendLinkButton)!!.performClick()
        // The sheet is closed right after the click, before the looper runs the rest of the
        // sending.
        activity.closeUserBottomSheet()

        // what the sending does next would fail on the closed page (on a device, the app would end)
        val failures = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // The thread's handler is swapped so that any exception thrown while idling is collected
        // instead of ending the run; finally restores the saved handler.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> failures.add(e) }
        try {
            idle()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        // Nothing was thrown, and the sheet stays closed.
        assertEquals(emptyList<Throwable>(), failures)
        assertNull(sheet())
    }

    @Test
    fun signOutEndsTheSessionFromTheUserSheet() {
        THubTestSignIn.signIn("eve@example.org", "501")
        controller.get().openUserAccount()
        idle()
        // Sign in here goes through THubTestSignIn, not the screen, so the test starts from the
        // user sheet's sign-out button.
        sheet()!!.requireView().findViewById<View>(R.id.sign_out_button)!!.performClick()
        idle()

        assertFalse(THubManager.isLoggedIn)
        controller.get().openUserAccount()
        idle()
        // After signing out, opening the account shows ProfileSplashFragment again.
        assertTrue(sheet() is ProfileSplashFragment)
    }
}
