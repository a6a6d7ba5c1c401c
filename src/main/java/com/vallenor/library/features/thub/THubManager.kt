package com.vallenor.library.features.thub

import android.content.Context
import com.vallenor.library.LibApplication
import com.vallenor.library.model.User
import com.vallenor.library.viewmodel.UserViewModel

/**
 * The app's THub session: the signed-in user and the token the Apps API is called with. Nobody
 * is signed in until a sign-in sets the user (sign-in comes with the THub screens).
 */
object THubManager {

    private const val PREFS_NAME = "com.vallenorTHUB"
    private const val PREFS_SESSION_TOKEN = "SESSION_TOKEN"

    /** The signed-in user; null when nobody is signed in. */
    var user: User? = null
        private set

    private var sessionToken: String? = null

    val isLoggedIn: Boolean
        get() = user != null

    /** Whether a THub identity is signed in: the same state as isLoggedIn (the profile code reads this name). */
    val isIdentified: Boolean
        get() = user != null

    /** Publishes the signed-in user to the screens that show it. */
    val userViewModel = UserViewModel()

    /** The Authorization header value of the Apps API calls made for the user. */
    val bearerToken: String
        @JvmName("bearerTokenValue") get() = "Bearer ${sessionToken.orEmpty()}"

    /** The same header value under the name the chats code calls. */
    fun getBearerToken(): String = bearerToken

    /**
     * Called once when the app starts: takes back the session token kept from the last sign-in.
     */
    fun onCreate() {
        sessionToken = LibApplication.getInstance()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREFS_SESSION_TOKEN, null)
    }
}
