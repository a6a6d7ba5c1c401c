package com.vallenor.library.features.thub

import android.content.Context
import com.vallenor.library.LibApplication
import com.vallenor.library.model.User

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

    /** The Authorization header value of the Apps API calls made for the user. */
    val bearerToken: String
        get() = "Bearer ${sessionToken.orEmpty()}"

    /**
     * Called once when the app starts: takes back the session token kept from the last sign-in.
     */
    fun onCreate() {
        sessionToken = LibApplication.getInstance()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREFS_SESSION_TOKEN, null)
    }
}
