package com.vallenor.library.features.thub.identity

import android.content.Intent
import android.os.Bundle
import arrow.core.Either
import com.vallenor.library.ChurchActivity
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.repository.ErrorResult

/** A way of signing in: it starts the sign-in and completes it with the parameters it brings back. */
interface LoginIdentityProvider {

    /** The parameters a sign-in brings back (e.g. a magic link's token and code), kept in a Bundle. */
    interface LoginParameters {
        fun toBundle(bundle: Bundle)
        fun removeFromBundle(bundle: Bundle)
    }

    fun extractLoginParameters(intent: Intent): LoginParameters?

    fun extractLoginParameters(args: Bundle?): LoginParameters?

    /** Starts the sign-in on the church screen. */
    fun startLogin(activity: ChurchActivity, args: Bundle?)

    /** Completes the sign-in with the parameters brought back. */
    suspend fun doLogin(activity: ChurchActivity, loginParameters: LoginParameters?): Either<ErrorResult, THubManager.LOGIN_RESULT>?
}
