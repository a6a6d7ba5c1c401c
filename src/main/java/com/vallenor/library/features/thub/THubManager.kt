package com.vallenor.library.features.thub

import android.content.Context
import android.util.Log
import arrow.core.Either
import com.cyvaro.kmm.thub.TCMTHubManager
import com.vallenor.library.LibApplication
import com.vallenor.library.model.User
import com.vallenor.library.repository.ChurchRepository
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.viewmodel.UserViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's THub session: the signed-in user and the token the Apps API is called with. A sign-in
 * (THubRepository, through TCMTHubManager: challenge -> code -> verify -> session) starts the
 * session with startSession; its session token and the user's organization are kept, so the next
 * start restores it (onCreate); logout ends it.
 */
object THubManager {

    private val TAG = THubManager::class.java.simpleName

    private const val PREFS_NAME = "com.vallenorTHUB"
    private const val PREFS_SESSION_TOKEN = "SESSION_TOKEN"
    private const val PREFS_ORGANIZATION_ID = "ORGANIZATION_ID"

    enum class LOGIN_RESULT { NOT_LOGGED_IN, LOGGED_IN }

    /** The signed-in user; null when nobody is signed in. */
    var user: User? = null
        @JvmName("userValue") get
        private set

    /** The same user under the name the chats code calls. */
    fun getUser(): User? = user

    private var sessionToken: String? = null

    val isLoggedIn: Boolean
        @JvmName("isLoggedInValue") get() = user != null

    /** The same state under the name the chats code calls. */
    fun isLoggedIn(): Boolean = isLoggedIn

    /** Whether a THub identity is signed in: the same state as isLoggedIn (the profile code reads this name). */
    val isIdentified: Boolean
        get() = user != null

    /** Publishes the signed-in user to the screens that show it. */
    val userViewModel = UserViewModel()

    /** The Authorization header value of the Apps API calls made for the user: the session's bearer token. */
    val bearerToken: String
        @JvmName("bearerTokenValue") get() = "Bearer ${TCMTHubManager.getLatestBearerToken().orEmpty()}"

    /** The same header value under the name the chats code calls. */
    fun getBearerToken(): String = bearerToken

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val prefs
        get() = LibApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Called once when the app starts: restores the session kept from the last sign-in, in the
     * background.
     */
    fun onCreate() {
        val token = prefs.getString(PREFS_SESSION_TOKEN, null) ?: return
        val organizationId = prefs.getString(PREFS_ORGANIZATION_ID, null)
        scope.launch { startSession(token, organizationId) }
    }

    /**
     * Signs in with the token and code of a magic link (an e-mail challenge), for the church's
     * organization.
     */
    suspend fun loginWithMagicLink(token: String, code: String, organizationId: String?): Either<ErrorResult, LOGIN_RESULT> =
        when (val login = THubRepository.loginWithMagicLink(token, code)) {
            is Either.Left -> login
            is Either.Right -> startSession(login.value.sessionToken, organizationId)
        }

    /**
     * Starts (or restores) the session of a session token: the THub client and the user are set,
     * the token is kept for the next start, and the user's People profile is retrieved. A refused
     * token ends any session.
     */
    suspend fun startSession(token: String, organizationId: String?): Either<ErrorResult, LOGIN_RESULT> {
        return when (val restored = THubRepository.restoreUserSession(token)) {
            is Either.Left -> {
                Log.w(TAG, "startSession() refused: ${restored.value.message}")
                // a connection error leaves the kept session for the next start
                if (restored.value.cause != "Connection Error") logout()
                restored
            }
            is Either.Right -> {
                val newUser = restored.value.user
                newUser.organizationId = organizationId
                sessionToken = token
                prefs.edit().putString(PREFS_SESSION_TOKEN, token).putString(PREFS_ORGANIZATION_ID, organizationId).apply()
                PeopleProfileRepository.restoreUserProfileFromLocal(newUser)
                user = newUser
                userViewModel.setUser(newUser)
                if (organizationId != null) {
                    PeopleProfileRepository.retrieveProfile()
                }
                Either.Right(LOGIN_RESULT.LOGGED_IN)
            }
        }
    }

    /**
     * Refreshes the session: a new bearer token and the THub identity of the user. A session the
     * server has ended signs the user out.
     */
    suspend fun refresh(): Either<ErrorResult, Boolean> {
        if (user == null) return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        if (TCMTHubManager.refreshToken() == null) {
            logout()
            return Either.Left(ErrorResult("Authentication Error", "The session has ended"))
        }
        return THubRepository.refreshUser()
    }

    /** Takes the THub identity fields of a refreshed user into the signed-in user. */
    internal fun onUserRefreshed(refreshed: User) {
        val current = user ?: return
        if (current.id != refreshed.id) return
        current.email = refreshed.email
        current.phoneNumber = refreshed.phoneNumber
        current.accountOwner = refreshed.accountOwner
        userViewModel.setUser(current)
    }

    /** Ends the session: the THub client, the kept token, the user and the user's groups. */
    fun logout() {
        TCMTHubManager.logout()
        sessionToken = null
        prefs.edit().remove(PREFS_SESSION_TOKEN).remove(PREFS_ORGANIZATION_ID).apply()
        if (user != null) {
            user = null
            userViewModel.setUser(null)
            ChurchRepository.getCurrentChurch()?.onUserLogout()
        }
    }
}
