/*
 * TCMTHubService: a STAND-IN for the client of the THub identity (sign-in) service, which is not
 * rebuilt. It calls no server: it grants what a THub server grants, kept in memory for the
 * process (the Server object below), with no mail, no SMS and no crypto:
 *  - an e-mail challenge gets a challenge token and a 6-digit code; the magic link the server would
 *    mail (its redirect_url with {token} and {code} filled in) is kept and readable with
 *    mailedMagicLink(email), so a run can follow it; a phone challenge keeps its code for
 *    sentPhoneCode(phone);
 *  - verifying the right code gives a verification token; fetchMagicLinkToken turns an e-mail
 *    verification into a session of the user with that e-mail (made on its first sign-in);
 *  - auth(sessionToken) gives a fresh access (bearer) token "thub.<userId>.<n>" with the user;
 *    me() answers the user of the bearer token TCMTHubManager holds;
 *  - login/getDonorToken, register, resetPassword, updateTHubProfile and deleteAccount work on
 *    those users; Facebook and Google sign-in are not available here and are refused;
 *  - the church pass of a session is the user's id as a QR image (zxing);
 *  - a wrong code or an unknown token is refused (an answer without a token, with a message).
 * It has only the members TCMTHubManager and TCMTHubClient call.
 */
package com.cyvaro.kmm.thub

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLDecoder
import java.util.Locale
import java.util.Random

class TCMTHubService {

    enum class ENV { PRODUCTION, QA }

    class Organization(val owner: Boolean)

    class User(
        val id: String,
        val email: String?,
        val phone: String?,
        val firstName: String,
        val lastName: String,
        val organizations: List<Organization> = emptyList()
    )

    /** An answer of the identity server: token is set only when it grants something. */
    class SessionResponse(val token: String? = null, val message: String? = null, val user: User? = null)

    class MeResponse(val data: Data? = null, val message: String? = null) {
        class Data(val id: String, val email: String?, val firstName: String, val lastName: String)
    }

    class PhoneAvailabilityResponse(val supported: Boolean)

    class DeleteAccountResponse(val error: Error? = null) {
        class Error(val message: String?)
    }

    class ChurchPassQRImageResponse(val result: Result) {
        class Result(val image: String? = null)
    }

    val environment: ENV
        get() = TCMTHubManager.environment.value

    fun auth(sessionToken: String): SessionResponse = Server.session(sessionToken)?.let { account ->
        SessionResponse(Server.grantAccessToken(account), user = account.toUser())
    } ?: refused(NO_SESSION)

    fun login(username: String, password: String): SessionResponse =
        Server.accountByEmail(username)?.takeIf { password.isNotEmpty() && it.password == password }
            ?.let { SessionResponse(Server.grantLoginToken(it)) }
            ?: refused("Invalid e-mail or password.")

    fun newLogin(username: String, password: String) = login(username, password)

    /** Exchanges the first-step token of a login for a session. */
    fun getDonorToken(token: String): SessionResponse =
        Server.takeLoginToken(token)?.let { newSession(it) } ?: refused("Invalid token.")

    fun loginWithFacebookToken(fbToken: String) = refused(NOT_AVAILABLE)
    fun loginWithGoogleToken(googleToken: String?) = refused(NOT_AVAILABLE)

    /** A verified e-mail challenge gives a session of the user with that e-mail. */
    fun fetchMagicLinkToken(verificationToken: String): SessionResponse =
        Server.takeVerification(verificationToken)?.takeIf { it.kind == Kind.EMAIL }
            ?.let { newSession(Server.accountByEmail(it.address) ?: Server.newAccount(it.address, null, "", "", null)) }
            ?: refused("Invalid or expired link.")

    fun me(): MeResponse = Server.accountOfAccessToken(TCMTHubManager.getLatestBearerToken())
        ?.let { MeResponse(MeResponse.Data(it.id, it.email, it.firstName, it.lastName)) }
        ?: MeResponse(message = NO_SESSION)

    fun checkEmail(email: String): SessionResponse =
        if (Server.accountByEmail(email) != null) SessionResponse(message = "registered") else refused("not registered")

    fun checkPhoneAvailability(region: String) =
        PhoneAvailabilityResponse(Locale.getISOCountries().contains(region.uppercase(Locale.ROOT)))

    fun challengeEmail(email: String, redirectUrl: String, target: String): SessionResponse =
        SessionResponse(Server.challenge(Kind.EMAIL, email.trim().lowercase(Locale.ROOT), redirectUrl))

    fun verifyEmailChallenge(code: String, token: String): SessionResponse = verify(Kind.EMAIL, token, code)

    fun challengePhone(phone: String, target: String) = SessionResponse(Server.challenge(Kind.PHONE, phone, null))

    fun verifyPhone(token: String, code: String): SessionResponse = verify(Kind.PHONE, token, code)

    /** A known e-mail gets a reset link (readable with mailedResetLink); the answer is the same either way. */
    fun resetPassword(email: String, returnUrl: String): SessionResponse {
        Server.accountByEmail(email)?.let { Server.resetLinks[it.email!!] = returnUrl }
        return SessionResponse(message = "If the e-mail is registered, a reset link was sent.")
    }

    /** Makes a user from a verified e-mail (or phone): a session of the new user. */
    fun register(
        firstName: String,
        lastName: String,
        email: String,
        phoneVerification: String?,
        emailVerification: String?,
        pin: String,
        password: String?
    ): SessionResponse {
        val address = email.trim().lowercase(Locale.ROOT)
        if (Server.accountByEmail(address) != null) return refused("This e-mail is already registered.")
        val emailProof = emailVerification?.let { Server.takeVerification(it) }?.takeIf { it.kind == Kind.EMAIL && it.address == address }
        val phoneProof = phoneVerification?.let { Server.takeVerification(it) }?.takeIf { it.kind == Kind.PHONE }
        if (emailProof == null && phoneProof == null) return refused("The e-mail or phone is not verified.")
        return newSession(Server.newAccount(address, phoneProof?.address, firstName, lastName, password))
    }

    fun updateTHubProfile(sessionToken: String, firstName: String, lastName: String, phoneVerificationToken: String): SessionResponse {
        val account = Server.session(sessionToken) ?: return refused(NO_SESSION)
        account.firstName = firstName
        account.lastName = lastName
        Server.takeVerification(phoneVerificationToken)?.takeIf { it.kind == Kind.PHONE }?.let { account.phone = it.address }
        return SessionResponse(sessionToken, user = account.toUser())
    }

    /** Needs the session and one proof: the password, or a phone or e-mail verification of the user. */
    fun deleteAccount(
        sessionToken: String,
        password: String?,
        phoneVerificationToken: String?,
        emailVerificationToken: String?
    ): DeleteAccountResponse {
        val account = Server.session(sessionToken) ?: return DeleteAccountResponse(DeleteAccountResponse.Error(NO_SESSION))
        val proven = (password != null && password == account.password) ||
                phoneVerificationToken?.let { Server.takeVerification(it) }?.let { it.kind == Kind.PHONE && it.address == account.phone } == true ||
                emailVerificationToken?.let { Server.takeVerification(it) }?.let { it.kind == Kind.EMAIL && it.address == account.email } == true
        if (!proven) return DeleteAccountResponse(DeleteAccountResponse.Error("The account could not be verified."))
        Server.delete(account)
        return DeleteAccountResponse()
    }

    /** The church pass: the user's id as a QR code, a PNG data URI (zxing); none without a session. */
    fun getChurchPassQRImage(sessionToken: String): ChurchPassQRImageResponse {
        val account = Server.session(sessionToken) ?: return ChurchPassQRImageResponse(ChurchPassQRImageResponse.Result())
        val png = java.io.ByteArrayOutputStream()
        MatrixToImageWriter.writeToStream(QRCodeWriter().encode(account.id, BarcodeFormat.QR_CODE, 256, 256), "PNG", png)
        return ChurchPassQRImageResponse(ChurchPassQRImageResponse.Result("data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray())))
    }

    private fun verify(kind: Kind, token: String, code: String): SessionResponse =
        Server.verify(kind, token, code)?.let { SessionResponse(it) } ?: refused("Invalid or expired code.")

    private fun newSession(account: Account) = SessionResponse(Server.newSession(account), user = account.toUser())

    private fun refused(message: String) = SessionResponse(message = message)

    private enum class Kind { EMAIL, PHONE }

    private class Account(val id: String, var email: String?, var phone: String?, var firstName: String, var lastName: String, var password: String?) {
        fun toUser() = User(id, email, phone, firstName, lastName)
    }

    private class Challenge(val kind: Kind, val address: String, val code: String)

    /** The identity server's state, for the process. */
    private object Server {
        val random = Random()
        var lastId = 0
        val accounts = LinkedHashMap<String, Account>()
        val challenges = HashMap<String, Challenge>()
        val verifications = HashMap<String, Challenge>()
        val loginTokens = HashMap<String, Account>()
        val sessions = HashMap<String, Account>()
        val accessTokens = HashMap<String, Account>()
        val magicLinks = HashMap<String, String>()
        val phoneCodes = HashMap<String, String>()
        val resetLinks = HashMap<String, String>()

        private fun newToken() = "%016x".format(random.nextLong())

        @Synchronized
        fun accountByEmail(email: String?) =
            email?.trim()?.lowercase(Locale.ROOT)?.let { e -> accounts.values.firstOrNull { it.email == e } }

        @Synchronized
        fun newAccount(email: String?, phone: String?, firstName: String, lastName: String, password: String?) =
            Account("t-${++lastId}", email, phone, firstName, lastName, password).also { accounts[it.id] = it }

        @Synchronized
        fun challenge(kind: Kind, address: String, redirectUrl: String?): String {
            val token = newToken()
            val code = "%06d".format(random.nextInt(1_000_000))
            challenges[token] = Challenge(kind, address, code)
            if (kind == Kind.EMAIL) {
                // the link of the mail leads (through the redirect page) to its redirect_url
                val target = redirectUrl.orEmpty().substringAfter("redirect_url=", redirectUrl.orEmpty())
                magicLinks[address] = URLDecoder.decode(target, "UTF-8").replace("{token}", token).replace("{code}", code)
            } else {
                phoneCodes[address] = code
            }
            return token
        }

        @Synchronized
        fun verify(kind: Kind, token: String, code: String): String? {
            val challenge = challenges[token]?.takeIf { it.kind == kind && it.code == code } ?: return null
            challenges.remove(token)
            return newToken().also { verifications[it] = challenge }
        }

        @Synchronized
        fun takeVerification(token: String) = verifications.remove(token)

        @Synchronized
        fun grantLoginToken(account: Account) = newToken().also { loginTokens[it] = account }

        @Synchronized
        fun takeLoginToken(token: String) = loginTokens.remove(token)

        @Synchronized
        fun newSession(account: Account) = newToken().also { sessions[it] = account }

        @Synchronized
        fun session(token: String) = sessions[token]

        @Synchronized
        fun grantAccessToken(account: Account) = "thub.${account.id}.${newToken()}".also { accessTokens[it] = account }

        @Synchronized
        fun accountOfAccessToken(token: String?) = token?.let { accessTokens[it] }

        @Synchronized
        fun delete(account: Account) {
            accounts.remove(account.id)
            for (map in listOf(sessions, accessTokens, loginTokens)) map.values.removeAll { it === account }
        }
    }

    companion object {
        private const val NO_SESSION = "There is no session: sign in again."
        private const val NOT_AVAILABLE = "This way of signing in is not available."

        /** The app link of the last magic link mailed to the e-mail (what the mail's link leads to), or null. */
        @JvmStatic
        fun mailedMagicLink(email: String): String? = synchronized(Server) { Server.magicLinks[email.trim().lowercase(Locale.ROOT)] }

        /** The code of the last phone challenge sent to the number, or null. */
        @JvmStatic
        fun sentPhoneCode(phone: String): String? = synchronized(Server) { Server.phoneCodes[phone] }

        /** The return URL of the last password reset mailed to the e-mail, or null. */
        @JvmStatic
        fun mailedResetLink(email: String): String? = synchronized(Server) { Server.resetLinks[email.trim().lowercase(Locale.ROOT)] }
    }
}
