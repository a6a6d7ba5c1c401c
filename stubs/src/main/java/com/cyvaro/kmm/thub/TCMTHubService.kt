/*
 * TCMTHubService: a STAND-IN for the client of the THub identity (sign-in) service, which is not
 * rebuilt. It signs nobody in and calls no server: every call answers as a THub server that has
 * no session and refuses the request would, i.e. a SessionResponse without a token, with a
 * message (and a church-pass result without an image). So TCMTHubManager never gets a session and
 * never holds a TCMTHubClient. It has only the members TCMTHubManager and TCMTHubClient call.
 */
package com.cyvaro.kmm.thub

class TCMTHubService {

    enum class ENV { PRODUCTION, QA }

    /** An answer of the identity server: token is set only when it grants something. */
    class SessionResponse(val token: String? = null, val message: String? = null)

    class ChurchPassQRImageResponse(val result: Result) {
        class Result(val image: String? = null)
    }

    val environment: ENV
        get() = TCMTHubManager.environment.value

    private fun refused() = SessionResponse(message = NO_SESSION)

    fun auth(sessionToken: String) = refused()
    fun login(username: String, password: String) = refused()
    fun newLogin(username: String, password: String) = refused()
    fun getDonorToken(token: String) = refused()
    fun loginWithFacebookToken(fbToken: String) = refused()
    fun loginWithGoogleToken(googleToken: String?) = refused()
    fun fetchMagicLinkToken(verificationToken: String) = refused()
    fun me() = refused()
    fun checkEmail(email: String) = refused()
    fun checkPhoneAvailability(region: String) = refused()
    fun challengeEmail(email: String, redirectUrl: String, target: String) = refused()
    fun verifyEmailChallenge(code: String, token: String) = refused()
    fun challengePhone(phone: String, target: String) = refused()
    fun verifyPhone(token: String, code: String) = refused()
    fun resetPassword(email: String, returnUrl: String) = refused()

    fun register(
        firstName: String,
        lastName: String,
        email: String,
        phoneVerification: String?,
        emailVerification: String?,
        pin: String,
        password: String?
    ) = refused()

    fun updateTHubProfile(sessionToken: String, firstName: String, lastName: String, phoneVerificationToken: String) = refused()

    fun deleteAccount(
        sessionToken: String,
        password: String?,
        phoneVerificationToken: String?,
        emailVerificationToken: String?
    ) = refused()

    fun getChurchPassQRImage(sessionToken: String) = ChurchPassQRImageResponse(ChurchPassQRImageResponse.Result())

    private companion object {
        const val NO_SESSION = "THub sign-in is not available: there is no session."
    }
}
