/*
 * Checks two things on church 9001's screen while signed in: a cropped profile picture is uploaded
 * to the stub server and kept, and gifts posted to the giving history show in its list. The
 * activity, the sheet lookup, idle, click, openMyDetails and serverProfile are inherited from
 * SignedInChurchScreenTest. The picture test answers the cropper's launch with a JPEG it writes
 * itself and watches the view model's picture to see the tint drop. It then compares the URL on
 * the server, in local storage and in the served bytes. The giving test posts two gifts over HTTP
 * before opening the giving history area.
 */
package com.vallenor.library.features.thub

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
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
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The profile picture and the giving history of the signed-in user's pages on church 9001's screen, over the stub server's People profile and
 * giving history: my details and their edits, delete account.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class PictureAndGivingTest : SignedInChurchScreenTest() {

    @Test
    fun aCroppedPictureIsUploadedAndItsUrlKept() {
        // Signs in for organization "501" before my details is opened, so the page has a profile
        // to show.
        THubTestSignIn.signIn("gil@example.org", "501")
        openMyDetails()
        click(R.id.profile_image_control)
        // The profile image control opens a dialog, and its camera button launches the cropper for
        // a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraButton)!!.performClick()
        idle()
        // The cropper's launch is captured here, so its intent can be answered with a result
        // below.
        val cropper = shadowOf(activity).nextStartedActivityForResult
        // without a photo, the placeholder is tinted; the cropped picture shows without that tint
        val image = sheet()!!.requireView().findViewById<ImageView>(R.id.profile_image)!!
        // Before any photo, the placeholder image carries a tint; after the upload, the last tint
        // recorded must be null.
        assertNotNull(image.imageTintList)
        val tintsWithThePicture = mutableListOf<ColorStateList?>()
        // Records the image's tint each time the profile picture value changes, so the final
        // recorded value reflects the picture being shown.
        val onPicture = Observer<Any?> { tintsWithThePicture.add(image.imageTintList) }
        THubManager.userViewModel.profilePicture.observeForever(onPicture)

        // the host's camera and cropper give back a cropped JPEG
        val jpeg = File(activity.cacheDir, "cropped.jpg")
        // A real 8 × 8 JPEG at quality 90 is written to the cache, so the upload has actual bytes
        // to compare later.
        FileOutputStream(jpeg).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result names the same file as source and cropped image, with a crop rectangle
        // covering the whole 8 × 8 bitmap.
        val result = CropImage.ActivityResult(Uri.fromFile(jpeg), Uri.fromFile(jpeg), null, floatArrayOf(), android.graphics.Rect(0, 0, 8, 8), 0, android.graphics.Rect(0, 0, 8, 8), 1)
        // Delivers RESULT_OK with the crop result to the activity, as though the cropper had
        // returned.
        shadowOf(activity).receiveResult(cropper.intent, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))
        TestServer.idleUntil { THubManager.user!!.avatarImageUrl != null }
        // The observer was added with observeForever, so it is removed here once the URL is set.
        THubManager.userViewModel.profilePicture.removeObserver(onPicture)
        assertNull(tintsWithThePicture.last())

        val url = THubManager.user!!.avatarImageUrl!!
        assertEquals(url, serverProfile().avatarImageUrl)
        // kept for the next start
        val restored = com.vallenor.library.model.User("x", null, null, "", "").also { PeopleProfileRepository.restoreUserProfileFromLocal(it) }
        assertEquals(url, restored.avatarImageUrl)
        // Downloads the stored picture, which must match the written JPEG byte for byte.
        val served = (URL(url).openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }
        assertArrayEquals(jpeg.readBytes(), served)
    }


    @Test
    fun givingHistoryListsTheUsersGifts() {
        THubTestSignIn.signIn("ida@example.org", "501")
        for (fund in listOf("General", "Missions")) {
            // Each gift is posted straight to organization 501's giving history with the signed-in
            // user's bearer token, 25.5 USD by card, for the named fund.
            val post = URL(activity.getString(R.string.config_server_url) + "apps/organizations/501/giving/history").openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Authorization", THubManager.bearerToken)
            post.outputStream.use { it.write("""{"currency":"usd","amount":25.5,"brand":"visa","paymentType":"card","card4":"4242","fund":"$fund"}""".toByteArray()) }
            // Requires 200, so a failed post fails here rather than as a short list later.
            assertEquals(200, post.responseCode)
        }

        activity.selectArea(activity.church!!.getAreaByType(GivingHistoryArea.AREA_TYPE), null)
        idle()
        val list = sheet()!!.requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView)!!
        // The list fills asynchronously, so the test waits for both gifts.
        TestServer.idleUntil { list.adapter?.itemCount == 2 }
        list.measure(0, 0)
        // Under Robolectric the RecyclerView creates no rows until it is measured and laid out; a
        // 1000 × 2000 area makes room for both rows' view holders.
        list.layout(0, 0, 1000, 2000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // "Missions", the gift posted second, is at position 0.
        assertEquals("Missions", first.findViewById<TextView>(R.id.fund)!!.text.toString())
        // The brand "visa" and card4 "4242" are shown together as "Visa *4242".
        assertEquals("Visa *4242", first.findViewById<TextView>(R.id.sourceAndStatus)!!.text.toString())
    }
}
