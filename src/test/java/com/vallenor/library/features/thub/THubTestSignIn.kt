package com.vallenor.library.features.thub

import android.net.Uri
import arrow.core.Either
import com.cyvaro.kmm.thub.TCMTHubService
import com.vallenor.library.model.User
import kotlinx.coroutines.runBlocking

/**
 * Signs a user in for tests as the app does (THubRepository and THubManager over TCMTHubManager):
 * an e-mail challenge, the token and code of the magic link the THub stand-in would mail, verify,
 * session. The organization is the church's (501 for church 9001); null skips the People profile.
 */
object THubTestSignIn {

    @JvmStatic
    fun signIn(email: String, organizationId: String?): User = runBlocking {
        val sent = THubRepository.sendEmailChallenge(email)
        check(sent is Either.Right) { "e-mail challenge refused: $sent" }
        val link = Uri.parse(TCMTHubService.mailedMagicLink(email))
        val login = THubManager.loginWithMagicLink(link.getQueryParameter("token")!!, link.getQueryParameter("code")!!, organizationId)
        check(login is Either.Right) { "sign-in refused: $login" }
        THubManager.user!!
    }
}
