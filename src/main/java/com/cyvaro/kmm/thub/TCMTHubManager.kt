/*
 * Keeps sign-in state for a TCMTHubService shared by the whole process: one atomic reference holds
 * the current TCMTHubClient, and another caches the church pass QR image for that client's
 * session. The login methods call the service, trade any returned token for a donor token, then
 * build and initialize a client before publishing it; restoreSession does the same from a stored
 * token. Calls that need a session read the token from the held client, and the rest pass straight
 * to the service. logout clears both references, after which isAuthorized is false and client
 * throws.
 */
package com.cyvaro.kmm.thub

import com.cyvaro.kmm.core.net.TCMCoreBaseClient
import com.cyvaro.kmm.thub.TCMTHubService.SessionResponse
import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * Holds at most one signed-in client at a time. isAuthorized and client depend only on whether
 * that reference is set.
 */
object TCMTHubManager {
    /**
     * Read and written atomically; setEnv is its only writer here.
     */
    val environment: AtomicRef<TCMTHubService.ENV> = atomic(TCMTHubService.ENV.PRODUCTION)

    /**
     * The constant's name is written into the magic-link redirect as the flow parameter, for
     * example flow=SIGN_UP.
     */
    enum class TCMThubAuthFlowType {
        SIGN_IN,
        SIGN_UP,
        DELETE_ACCOUNT
    }

    /**
     * Created on first use and shared by every call, including the clients built in
     * setupUserSession.
     */
    private val tHubService by lazy { TCMTHubService() }
    /**
     * Null means signed out; isAuthorized, client and the session-token lookups all read this
     * reference.
     */
    private val tHubHttpClientRef = atomic<TCMTHubClient?>(null)

    /**
     * Holds the image string from the service for the current session; null means not yet fetched.
     */
    private val churchQRImageCache = atomic<String?>(null)

    @Throws(UserNotAuthenticatedException::class)
    private suspend fun setupUserSession(sessionToken: String?) {
        // A null token leaves any current client in place. A new client is published only after
        // initialize returns, so a failed setup never replaces the existing one. A new session
        // drops the church pass image kept for the previous one.
        sessionToken?.let {
            val userClient = TCMTHubClient(tHubService, it)
            userClient.initialize()

            churchQRImageCache.value = null
            tHubHttpClientRef.value = userClient
        }
    }

    suspend fun challengePhone(phone: String, target: String = "auth") = tHubService.challengePhone(phone, target)

    suspend fun checkEmail(email: String) = tHubService.checkEmail(email)

    suspend fun checkPhoneAvailability(region: String) = tHubService.checkPhoneAvailability(region)

    suspend fun deleteAccount(
        password: String? = null,
        phoneVerificationToken: String? = null,
        emailVerificationToken: String? = null
    ) =
        tHubService.deleteAccount(tHubHttpClientRef.value?.sessionToken!!, password, phoneVerificationToken, emailVerificationToken)

    suspend fun fetchMagicLinkToken(verificationToken: String) = tHubService.fetchMagicLinkToken(verificationToken)

    suspend fun getChurchPassQRImage(): String? {
        // The image is fetched once per session and kept until logout or a new session clears
        // it. The !! throws when no client is held.
        if (churchQRImageCache.value == null) {
            churchQRImageCache.value = tHubService.getChurchPassQRImage(tHubHttpClientRef.value?.sessionToken!!).result.image
        }
        return churchQRImageCache.value
    }

    val client: TCMCoreBaseClient
        get() = tHubHttpClientRef.value ?: throw UserNotAuthenticatedException()

    @Throws(UserNotAuthenticatedException::class)
    suspend fun getCurrentUserSession(): SessionResponse? {
        // The held token is sent to the service on every call; no result is cached.
        tHubHttpClientRef.value
            ?.let {
                return tHubService.auth(it.sessionToken)
            } ?: run {
                throw UserNotAuthenticatedException("User not loged in")
            }
    }

    /**
     * Delegates to the held client and returns null when signed out.
     */
    fun getLatestBearerToken(): String? = tHubHttpClientRef.value?.getLatestBearerToken()

    fun isAuthorized() = tHubHttpClientRef.value?.let {
        true
    } ?: run {
        false
    }

    @Throws(UserNotAuthenticatedException::class)
    suspend fun login(username: String, password: String): SessionResponse? {
        // A returned token is exchanged for a donor token, and that donor session sets up the
        // client and is returned. With no token, the raw response comes back and no session is set
        // up.
        val response = tHubService.login(username, password)
        response.token
            ?.let {
                val donorSession = tHubService.getDonorToken(it)

                setupUserSession(donorSession.token)
                return donorSession
            }
           ?: run {
               return response
           }
    }

    @Throws(UserNotAuthenticatedException::class)
    suspend fun loginWithFacebook(fbToken: String): SessionResponse? {
        // Same donor-token exchange and session setup as login, starting from a third-party
        // provider token.
        val response = tHubService.loginWithFacebookToken(fbToken)
        response.token
            ?.let {
                val donorSession = tHubService.getDonorToken(it)

                setupUserSession(donorSession.token)
                return donorSession
            }
           ?: run {
               return response
           }
    }

    @Throws(UserNotAuthenticatedException::class)
    suspend fun loginWithGoogle(googleToken: String?): SessionResponse? {
        // Same flow as loginWithFacebook; the provider token may be null and is passed through
        // unchanged.
        val response = tHubService.loginWithGoogleToken(googleToken)
        response.token
            ?.let {
                val donorSession = tHubService.getDonorToken(it)

                setupUserSession(donorSession.token)
                return donorSession
            }
           ?: run {
               return response
           }
    }

    fun logout() {
        churchQRImageCache.value = null

        // The held client is told to log out before the reference is dropped; with no client both
        // steps do nothing.
        tHubHttpClientRef.value?.logout()
        tHubHttpClientRef.value = null
    }

    suspend fun me() = tHubService.me()

    suspend fun newLogin(username: String, password: String) = tHubService.newLogin(username, password)

    /**
     * Returns null without a request when signed out.
     */
    suspend fun refreshToken(): BearerTokens? = tHubHttpClientRef.value?.refreshToken()

    suspend fun register(
        firstName: String,
        lastName: String,
        email: String,
        phoneVerification: String? = null,
        emailVerification: String? = null,
        pin: String,
        password: String? = null
    ) = tHubService.register(firstName, lastName, email, phoneVerification, emailVerification, pin, password)

    suspend fun requestEmailChallenge(
        email: String,
        urlScheme: String,
        route: String,
        tokenParameterName: String,
        codeParameterName: String,
        flow: TCMThubAuthFlowType = TCMThubAuthFlowType.SIGN_IN,
        target: String = "auth"
    ) =
        "${
            when (tHubService.environment) {
                TCMTHubService.ENV.PRODUCTION -> "https://apps.giving-hub.example/v1/auth/redirect/magic?redirect_url="
                TCMTHubService.ENV.QA -> "https://apps.giving-hub-qa.example/v1/auth/redirect/magic?redirect_url="
                else -> ""
            }
        }$urlScheme$route%3F$tokenParameterName={token}%26$codeParameterName={code}%26flow=$flow".let {
            tHubService.challengeEmail(email, it, target)
        }

    suspend fun resetPassword(email: String, returnUrl: String) {
        tHubService.resetPassword(email, returnUrl)
    }

    @Throws(UserNotAuthenticatedException::class)
    suspend fun restoreSession(
        sessionToken: String?
    ): SessionResponse? {
        return sessionToken?.let {
            // Setup runs before auth, so if it throws, auth is never called. A null token returns
            // null and leaves any current client in place.
            setupUserSession(sessionToken)
            tHubService.auth(sessionToken)
        }
    }

    fun setEnv(newEnv: TCMTHubService.ENV) {
        environment.value = newEnv
    }

    suspend fun updateTHubProfile(sessionToken: String, firstName: String, lastName: String, phoneVerificationToken: String) =
        tHubService.updateTHubProfile(sessionToken, firstName, lastName, phoneVerificationToken)

    suspend fun verifyEmailChallenge(token: String, code: String) =
        tHubService.verifyEmailChallenge(code, token).token!!.let {
            tHubService.fetchMagicLinkToken(it)
        }

    /**
     * Returns the verification result without the magic-link exchange.
     */
    suspend fun verifyEmailChallengeToken(token: String, code: String) = tHubService.verifyEmailChallenge(code, token)

    suspend fun verifyPhone(token: String, code: String) = tHubService.verifyPhone(token, code)
}
