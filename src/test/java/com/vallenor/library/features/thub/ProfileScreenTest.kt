/*
 * Edits the signed-in user's profile through my details on church 9001's screen, and deletes the
 * account, checking each change against the stub server's profile. The inline name edit, the core
 * info page and the personal info page each save and return to MyDetailsFragment before
 * serverProfile is read. Deletion runs as two steps. First, a magic link carrying DELETE_ACCOUNT
 * is mailed and followed through IdentityCallbackActivity into the church screen's controller.
 * Then the flow is confirmed, which signs the user out.
 */
package com.vallenor.library.features.thub

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import arrow.core.Either
import com.canhub.cropper.CropImage
import com.cyvaro.kmm.thub.TCMTHubService
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.ShadowGoogleApiAvailability
import com.vallenor.library.TestServer
import com.vallenor.library.area.GivingHistoryArea
import com.vallenor.library.area.UserDetailsArea
import com.vallenor.library.features.thub.deleteuseraccount.DeleteUserAccountContainerFlowFragment
import com.vallenor.library.features.thub.identity.IdentityCallbackActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The signed-in user's pages on church 9001's screen, over the stub server's People profile and
 * giving history: my details and their edits, delete account.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class ProfileScreenTest : SignedInChurchScreenTest() {

    @Test
    fun theNameAndEachEditPageReachTheProfileServer() {
        THubTestSignIn.signIn("fay@example.org", "501")
        val details = openMyDetails()

        // inline name edit
        details.requireView().findViewById<View>(R.id.user_name)!!.performClick()
        type(R.id.userFirstnameEdit, "Fay")
        type(R.id.lastnameEdit, "Moss")
        // The IME "done" action on the last name field submits the inline edit; the test then
        // waits for the joined name before reading the server.
        details.requireView().findViewById<EditText>(R.id.lastnameEdit)!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        TestServer.idleUntil { THubManager.user!!.fullName == "Fay Moss" }
        assertEquals("Moss", serverProfile().lastName)

        click(R.id.core_info_edit_button)
        // The edit button replaces the sheet with EditCoreInfoFragment, where the phone is typed.
        assertTrue(sheet() is EditCoreInfoFragment)
        type(R.id.edit_phone, "5550100")
        click(R.id.ok)
        // Waiting for the sheet to return to MyDetailsFragment means the save has finished before
        // the server profile is read.
        TestServer.idleUntil { sheet() is MyDetailsFragment }
        assertEquals("5550100", serverProfile().phoneNumber)

        click(R.id.personal_info_edit_button)
        type(R.id.edit_birth_date, "1990-04-23")
        // Spinner position 2 is saved as "married", as the check below requires.
        sheet()!!.requireView().findViewById<Spinner>(R.id.edit_marital_status)!!.setSelection(2)
        type(R.id.edit_anniversary, "2015-06-01")
        type(R.id.edit_city, "Springfield")
        click(R.id.ok)
        TestServer.idleUntil { sheet() is MyDetailsFragment }
        val saved = serverProfile()
        // The birth date reaches the server as the same ISO date that was typed.
        assertEquals("1990-04-23", saved.dateOfBirth.toString())
        assertEquals("married", saved.maritalStatus)
        assertEquals("Springfield", saved.addressCity)
    }

    @Test
    fun deleteAccountFromMyDetailsEndsTheSession() {
        // The id of the signed-in account is kept, so the account that signs in after deletion can
        // be compared with it.
        val deleted = THubTestSignIn.signIn("hal@example.org", "501").id
        openMyDetails()
        click(R.id.delete_user_account_button)
        assertTrue(sheet() is DeleteUserAccountContainerFlowFragment)
        click(R.id.flow_button)
        // The first flow button click asks for the deletion link; the test waits until the mailed
        // link contains "DELETE_ACCOUNT".
        TestServer.idleUntil { TCMTHubService.mailedMagicLink("hal@example.org")?.contains("DELETE_ACCOUNT") == true }

        val link = Intent(Intent.ACTION_VIEW, Uri.parse(TCMTHubService.mailedMagicLink("hal@example.org")))
        val callback = Robolectric.buildActivity(IdentityCallbackActivity::class.java, link).setup().get()
        // The intent the callback activity started is handed to the church screen as a new intent,
        // as Android would deliver it.
        controller.newIntent(shadowOf(callback).nextStartedActivity)
        TestServer.idleUntil {
            // While the sheet has no view, the safe calls yield "null" and the comparison stays
            // false, so the wait ends only once the confirm message is shown.
            sheet()?.view?.findViewById<TextView>(R.id.flow_message)?.text.toString() == activity.getString(R.string.delete_account_confirm)
        }
        click(R.id.flow_button)
        // The second flow button click confirms the deletion, and the session ends.
        TestServer.idleUntil { !THubManager.isLoggedIn }

        // the account is gone: its e-mail signs in as a new user
        assertFalse(THubTestSignIn.signIn("hal@example.org", null).id == deleted)
    }
}
