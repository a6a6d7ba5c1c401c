package com.vallenor.library.features.thub.authflow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import arrow.core.flatMap
import com.cyvaro.kmm.thub.TCMTHubAuthFlowManager.TCMAppsAuthFlowManagerAction
import com.cyvaro.kmm.thub.TCMTHubAuthFlowManager.TCMAuthStateMode
import com.cyvaro.kmm.thub.TCMTHubAuthFlowRequestBody
import com.cyvaro.kmm.thub.TCMTHubManager
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.features.thub.THubRepository
import com.vallenor.library.repository.ErrorResult
import kotlinx.coroutines.launch

/**
 * The sign-in / sign-up flow of the church screen (THubAuthContainerFlowFragment): the e-mail
 * (with the names to sign up) gets an e-mail challenge, whose code (typed, or brought by the
 * challenge's magic link) is verified, then authenticated into a session for the church's
 * organization.
 */
class THubAuthFlowViewModel : ViewModel() {

    enum class Step { EMAIL, CODE, VERIFYING, SIGNED_IN }

    private val _step = MutableLiveData(Step.EMAIL)
    private val _error = MutableLiveData<ErrorResult?>()

    val step: LiveData<Step> get() = _step
    val error: LiveData<ErrorResult?> get() = _error

    var screenType = THubAuthFlowEmailScreenType.SIGN_IN
        private set
    var email: String? = null
        private set
    var organizationId: String? = null

    private var firstName: String? = null
    private var lastName: String? = null
    private var challengeToken: String? = null

    private val mode
        get() = if (screenType == THubAuthFlowEmailScreenType.SIGN_UP) TCMAuthStateMode.SIGN_UP else TCMAuthStateMode.SIGN_IN

    /** Starts the flow at its e-mail step. */
    fun startEmailVerification(type: THubAuthFlowEmailScreenType) {
        screenType = type
        challengeToken = null
        _error.value = null
        _step.value = Step.EMAIL
    }

    /** The e-mail challenge whose code is to be verified (its e-mail when known). */
    fun setEmailChallenge(email: String?, token: String) {
        email?.let { this.email = it }
        challengeToken = token
    }

    /** Sends the e-mail challenge (a code and a magic link) of the e-mail step. */
    fun sendEmailChallenge(email: String, firstName: String? = null, lastName: String? = null) {
        this.email = email
        this.firstName = firstName
        this.lastName = lastName
        viewModelScope.launch {
            val flow = if (screenType == THubAuthFlowEmailScreenType.SIGN_UP) TCMTHubManager.TCMThubAuthFlowType.SIGN_UP
            else TCMTHubManager.TCMThubAuthFlowType.SIGN_IN
            when (val sent = THubRepository.sendEmailChallenge(email, flow)) {
                is Either.Left -> _error.value = sent.value
                is Either.Right -> {
                    challengeToken = sent.value
                    _step.value = Step.CODE
                }
            }
        }
    }

    /** Verifies the challenge's code and signs in (or signs up) with it. */
    fun authenticateEmailCode(code: String) {
        val token = challengeToken
        if (token == null) {
            _error.value = ErrorResult("Error", "There is no e-mail code to verify: send one first.")
            _step.value = Step.EMAIL
            return
        }
        _error.value = null
        _step.value = Step.VERIFYING
        viewModelScope.launch {
            val session = THubRepository.performTHubAuthAction(mode, TCMAppsAuthFlowManagerAction.VERIFY_EMAIL_CODE,
                TCMTHubAuthFlowRequestBody(token = token, code = code)).flatMap { verified ->
                THubRepository.performTHubAuthAction(mode, TCMAppsAuthFlowManagerAction.AUTHENTICATE,
                    TCMTHubAuthFlowRequestBody(email = email, token = verified.token, firstName = firstName, lastName = lastName))
            }.flatMap { authenticated -> THubManager.startSession(authenticated.token!!, organizationId) }
            when (session) {
                is Either.Left -> {
                    _error.value = session.value
                    _step.value = Step.CODE
                }
                is Either.Right -> {
                    challengeToken = null
                    _step.value = Step.SIGNED_IN
                }
            }
        }
    }
}
