/*
 * Robolectric tests of the THub session as THubManager, THubRepository and TCMTHubManager hold it,
 * run against the test server. Sign-ins go through THubTestSignIn, which follows the mailed magic
 * link. Each test starts the server and logs out afterwards, so a session never carries into the
 * next test. The tests cover sign-in and logout, a separate church pass per user, a wrong code,
 * restoring kept preferences after a restart, and refresh followed by account deletion.
 */
package com.vallenor.library.features.thub

import android.content.Context
import android.net.Uri
import arrow.core.Either
import com.cyvaro.kmm.thub.TCMTHubManager
import com.cyvaro.kmm.thub.TCMTHubService
import com.vallenor.library.ShadowGoogleApiAvailability
import com.vallenor.library.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The THub session through THubManager and THubRepository: sign-in, church pass, wrong code, refresh, logout. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class THubSessionTest {

    @Before
    fun setUp() {
        TestServer.get()
    }

    @After
    fun tearDown() {
        THubManager.logout()
    }

    @Test
    fun theMagicLinkSignsInAndLogoutEndsTheSession() {
        val user = THubTestSignIn.signIn("ann@example.org", null)

        assertEquals("ann@example.org", user.email)
        assertTrue(THubManager.isLoggedIn)
        // The token is expected to carry the user's id right after the fixed prefix, so tokens
        // differ from user to user.
        assertTrue(THubManager.bearerToken.startsWith("Bearer thub.${user.id}."))
        val me = runBlocking { THubRepository.getMe() }
        assertEquals(user.id, (me as Either.Right).value.id)

        // the church pass is a PNG image of the user's; a later user gets one of their own
        val pass = runBlocking { TCMTHubManager.getChurchPassQRImage() }!!
        assertTrue(pass.startsWith("data:image/png;base64,"))

        THubManager.logout()
        assertNull(THubManager.user)
        assertFalse(TCMTHubManager.isAuthorized())
        // With no session left, asking for the signed-in user is refused with Left.
        assertTrue(runBlocking { THubRepository.getMe() } is Either.Left)
        THubTestSignIn.signIn("bo@example.org", null)
        // The pass must differ from the first user's, which a pass kept across the logout would
        // break.
        assertNotEquals(pass, runBlocking { TCMTHubManager.getChurchPassQRImage() })
    }

    @Test
    fun aSignInOverAHeldSessionGetsItsOwnChurchPass() {
        THubTestSignIn.signIn("lee@example.org", null)
        val pass = runBlocking { TCMTHubManager.getChurchPassQRImage() }!!

        // another user signs in on the same device, without a logout between
        THubTestSignIn.signIn("max@example.org", null)
        // This is the same check without a logout: the new sign-in must replace the pass held for
        // the previous user.
        assertNotEquals(pass, runBlocking { TCMTHubManager.getChurchPassQRImage() })
    }

    @Test
    fun aRestartRestoresTheKeptSession() {
        val user = THubTestSignIn.signIn("kim@example.org", "501")
        // The session is kept in this private preferences file; copying its entries is what
        // survives the simulated restart.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.vallenorTHUB", Context.MODE_PRIVATE)
        val kept = prefs.all.toMap()
        // the process ends (the app's state is gone, the kept preferences stay) and starts again
        THubManager.logout()
        // Writing the saved entries back after logout leaves only the kept preferences, as after a
        // process end. The cast requires every kept value to be a String, or this line throws
        // ClassCastException.
        prefs.edit().apply { kept.forEach { (k, v) -> putString(k, v as String) } }.commit()

        THubManager.onCreate()
        // The wait runs until the People user id is set, so the organization check below sees the
        // finished user.
        TestServer.idleUntil { THubManager.user?.peopleUserId != null }
        assertEquals(user.id, THubManager.user!!.id)
        assertEquals("501", THubManager.user!!.organizationId)
    }

    @Test
    fun aWrongCodeIsRefused() {
        runBlocking { THubRepository.sendEmailChallenge("bob@example.org") }
        val link = Uri.parse(TCMTHubService.mailedMagicLink("bob@example.org"))
        val code = link.getQueryParameter("code")!!
        // This adds one to the six-digit code and wraps around. For example, 123456 gives 123457
        // and 999999 gives 000000, so the wrong code always differs but keeps the format.
        val wrong = (code.toInt() + 1).rem(1_000_000).toString().padStart(6, '0')

        val refused = runBlocking { THubManager.loginWithMagicLink(link.getQueryParameter("token")!!, wrong, null) }

        assertTrue(refused is Either.Left)
        assertFalse(THubManager.isLoggedIn)
        // the challenge still takes its right code
        assertTrue(runBlocking { THubManager.loginWithMagicLink(link.getQueryParameter("token")!!, code, null) } is Either.Right)
    }

    @Test
    fun refreshGivesANewBearerTokenAndAnEndedSessionSignsOut() {
        THubTestSignIn.signIn("cy@example.org", null)
        val first = THubManager.bearerToken

        assertTrue(runBlocking { THubManager.refresh() } is Either.Right)
        // refresh must replace the token, not just succeed.
        assertNotEquals(first, THubManager.bearerToken)

        // the account is deleted (with an e-mail verification): its session ends
        runBlocking {
            // Deleting needs its own e-mail challenge. Its token and the mailed code go to
            // verifyEmail, which returns the verification token that deleteAccount takes.
            val token = (THubRepository.sendEmailChallenge("cy@example.org", TCMTHubManager.TCMThubAuthFlowType.DELETE_ACCOUNT) as Either.Right).value
            val code = Uri.parse(TCMTHubService.mailedMagicLink("cy@example.org")).getQueryParameter("code")!!
            val verification = (THubRepository.verifyEmail(token, code) as Either.Right).value
            assertTrue(THubRepository.deleteAccount(emailVerificationToken = verification) is Either.Right)
        }
        assertFalse(THubManager.isLoggedIn)
        // Once the session has ended, a second delete without verification is refused.
        assertTrue(runBlocking { THubRepository.deleteAccount() } is Either.Left)
    }
}
