/*
 * Base class for Robolectric tests of the signed-in user's pages on church 9001's ChurchActivity.
 * Before each test it starts the test server, launches the activity with the church id extra, and
 * waits until the church and an area have loaded. After each test it logs the THub session out, so
 * no user carries into the next test. Subclasses open the details page, then reach views through
 * sheet(), the fragment in the authentication content frame, using type and click; serverProfile
 * reads what the server keeps.
 */
package com.vallenor.library.features.thub

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import arrow.core.Either
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.TestServer
import com.vallenor.library.area.UserDetailsArea
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Church 9001's screen for the signed-in user's pages, and the steps their tests share. */
abstract class SignedInChurchScreenTest {

    protected lateinit var controller: ActivityController<ChurchActivity>
    protected val activity get() = controller.get()

    @Before
    fun setUp() {
        TestServer.get()
        val intent = Intent(RuntimeEnvironment.getApplication(), ChurchActivity::class.java)
            .putExtra(LibApplication.XTRA_CHURCH_ID, "9001")
        controller = Robolectric.buildActivity(ChurchActivity::class.java, intent).setup()
        // setup() returns before the church has loaded, so this wait is what keeps the church!! in
        // openMyDetails from failing.
        TestServer.idleUntil { activity.church?.isLoaded == true && activity.area != null }
    }

    @After
    fun tearDown() {
        THubManager.logout()
    }

    protected fun sheet(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.authentication_content)

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun openMyDetails(): MyDetailsFragment {
        activity.selectArea(activity.church!!.getAreaByType(UserDetailsArea.AREA_TYPE), null)
        idle()
        return sheet() as MyDetailsFragment
    }

    /** The profile as the stub server keeps it (read back without touching the signed-in user). */
    protected fun serverProfile() = (runBlocking { PeopleProfileRepository.retrieveProfile(false) } as Either.Right).value

    protected fun click(id: Int) {
        sheet()!!.requireView().findViewById<View>(id)!!.performClick()
        // Idling lets the click's posted work, such as a fragment change, finish before the test
        // looks at the result.
        idle()
    }

    protected fun type(id: Int, text: String) {
        sheet()!!.requireView().findViewById<EditText>(id)!!.setText(text)
    }
}
