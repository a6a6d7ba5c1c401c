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
 * giving history: my details and their edits, the profile picture, delete account, giving history.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class ProfileScreenTest {

    private lateinit var controller: ActivityController<ChurchActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        TestServer.get()
        val intent = Intent(RuntimeEnvironment.getApplication(), ChurchActivity::class.java)
            .putExtra(LibApplication.XTRA_CHURCH_ID, "9001")
        controller = Robolectric.buildActivity(ChurchActivity::class.java, intent).setup()
        TestServer.idleUntil { activity.church?.isLoaded == true && activity.area != null }
    }

    @After
    fun tearDown() {
        THubManager.logout()
    }

    private fun sheet(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.authentication_content)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openMyDetails(): MyDetailsFragment {
        activity.selectArea(activity.church!!.getAreaByType(UserDetailsArea.AREA_TYPE), null)
        idle()
        return sheet() as MyDetailsFragment
    }

    /** The profile as the stub server keeps it (read back without touching the signed-in user). */
    private fun serverProfile() = (runBlocking { PeopleProfileRepository.retrieveProfile(false) } as Either.Right).value

    private fun click(id: Int) {
        sheet()!!.requireView().findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun type(id: Int, text: String) {
        sheet()!!.requireView().findViewById<EditText>(id)!!.setText(text)
    }

    @Test
    fun theNameAndEachEditPageReachTheProfileServer() {
        THubTestSignIn.signIn("fay@example.org", "501")
        val details = openMyDetails()

        // inline name edit
        details.requireView().findViewById<View>(R.id.user_name)!!.performClick()
        type(R.id.userFirstnameEdit, "Fay")
        type(R.id.lastnameEdit, "Moss")
        details.requireView().findViewById<EditText>(R.id.lastnameEdit)!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        TestServer.idleUntil { THubManager.user!!.fullName == "Fay Moss" }
        assertEquals("Moss", serverProfile().lastName)

        click(R.id.core_info_edit_button)
        assertTrue(sheet() is EditCoreInfoFragment)
        type(R.id.edit_phone, "5550100")
        click(R.id.ok)
        TestServer.idleUntil { sheet() is MyDetailsFragment }
        assertEquals("5550100", serverProfile().phoneNumber)

        click(R.id.personal_info_edit_button)
        type(R.id.edit_birth_date, "1990-04-23")
        sheet()!!.requireView().findViewById<Spinner>(R.id.edit_marital_status)!!.setSelection(2)
        type(R.id.edit_anniversary, "2015-06-01")
        type(R.id.edit_city, "Springfield")
        click(R.id.ok)
        TestServer.idleUntil { sheet() is MyDetailsFragment }
        val saved = serverProfile()
        assertEquals("1990-04-23", saved.dateOfBirth.toString())
        assertEquals("married", saved.maritalStatus)
        assertEquals("Springfield", saved.addressCity)
        // my details show them
        TestServer.idleUntil {
            val fields = (sheet() as MyDetailsFragment).requireView().findViewById<android.view.ViewGroup>(R.id.personalInfoFields)!!
            (0 until fields.childCount).any { (fields.getChildAt(it) as? TextView)?.text?.contains("Springfield") == true }
        }

        // a date that is no date stays on the page
        click(R.id.personal_info_edit_button)
        type(R.id.edit_birth_date, "23/04/1990")
        click(R.id.ok)
        assertTrue(sheet() is EditPersonalInfoFragment)
    }

    @Test
    fun aCroppedPictureIsUploadedAndItsUrlKept() {
        THubTestSignIn.signIn("gil@example.org", "501")
        openMyDetails()
        click(R.id.profile_image_control)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraButton)!!.performClick()
        idle()
        val cropper = shadowOf(activity).nextStartedActivityForResult

        // the host's camera and cropper give back a cropped JPEG
        val jpeg = File(activity.cacheDir, "cropped.jpg")
        FileOutputStream(jpeg).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val result = CropImage.ActivityResult(null, Uri.fromFile(jpeg), null, null, null, 0, null, 1)
        shadowOf(activity).receiveResult(cropper.intent, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))
        TestServer.idleUntil { THubManager.user!!.avatarImageUrl != null }

        val url = THubManager.user!!.avatarImageUrl!!
        assertEquals(url, serverProfile().avatarImageUrl)
        // kept for the next start
        val restored = com.vallenor.library.model.User("x", null, null, "", "").also { PeopleProfileRepository.restoreUserProfileFromLocal(it) }
        assertEquals(url, restored.avatarImageUrl)
        val served = (URL(url).openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }
        assertArrayEquals(jpeg.readBytes(), served)
    }

    @Test
    fun deleteAccountFromMyDetailsEndsTheSession() {
        val deleted = THubTestSignIn.signIn("hal@example.org", "501").id
        openMyDetails()
        click(R.id.delete_user_account_button)
        assertTrue(sheet() is DeleteUserAccountContainerFlowFragment)
        click(R.id.flow_button)
        TestServer.idleUntil { TCMTHubService.mailedMagicLink("hal@example.org")?.contains("DELETE_ACCOUNT") == true }

        val link = Intent(Intent.ACTION_VIEW, Uri.parse(TCMTHubService.mailedMagicLink("hal@example.org")))
        val callback = Robolectric.buildActivity(IdentityCallbackActivity::class.java, link).setup().get()
        controller.newIntent(shadowOf(callback).nextStartedActivity)
        TestServer.idleUntil {
            sheet()?.view?.findViewById<TextView>(R.id.flow_message)?.text.toString() == activity.getString(R.string.delete_account_confirm)
        }
        click(R.id.flow_button)
        TestServer.idleUntil { !THubManager.isLoggedIn }

        // the account is gone: its e-mail signs in as a new user
        assertFalse(THubTestSignIn.signIn("hal@example.org", null).id == deleted)
    }

    @Test
    fun givingHistoryListsTheUsersGifts() {
        THubTestSignIn.signIn("ida@example.org", "501")
        for (fund in listOf("General", "Missions")) {
            val post = URL(activity.getString(R.string.config_server_url) + "apps/organizations/501/giving/history").openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Authorization", THubManager.bearerToken)
            post.outputStream.use { it.write("""{"currency":"usd","amount":25.5,"brand":"visa","paymentType":"card","card4":"4242","fund":"$fund"}""".toByteArray()) }
            assertEquals(200, post.responseCode)
        }

        activity.selectArea(activity.church!!.getAreaByType(GivingHistoryArea.AREA_TYPE), null)
        idle()
        val list = sheet()!!.requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView)!!
        TestServer.idleUntil { list.adapter?.itemCount == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Missions", first.findViewById<TextView>(R.id.fund)!!.text.toString())
        assertEquals("Visa *4242", first.findViewById<TextView>(R.id.sourceAndStatus)!!.text.toString())
    }
}
