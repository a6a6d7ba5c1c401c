package com.vallenor.library.features.thub.deleteuseraccount

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.cyvaro.kmm.thub.TCMTHubManager
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.features.thub.THubRepository
import com.vallenor.library.repository.ErrorResult
import kotlinx.coroutines.launch

/**
 * Deleting the signed-in user's account: a DELETE_ACCOUNT magic link is e-mailed to the user; its
 * token and code are verified (authenticateEmailCode), which proves the user, then the account is
 * deleted with that verification, which ends the session.
 */
class DeleteAccountViewModel : ViewModel() {

    enum class Step { START, LINK_SENT, VERIFYING, CONFIRM, DELETED }

    private val _step = MutableLiveData(Step.START)
    private val _error = MutableLiveData<ErrorResult?>()
    private var emailVerificationToken: String? = null

    val step: LiveData<Step> get() = _step
    val error: LiveData<ErrorResult?> get() = _error

    /** Starts again at the first step. */
    fun restart() {
        emailVerificationToken = null
        _error.value = null
        _step.value = Step.START
    }

    /** E-mails the delete-account link to the signed-in user. */
    fun sendLink() {
        val email = THubManager.user?.email
        if (email.isNullOrBlank()) {
            _error.value = ErrorResult("Authentication Error", "Not logged in")
            return
        }
        viewModelScope.launch {
            when (val sent = THubRepository.sendEmailChallenge(email, TCMTHubManager.TCMThubAuthFlowType.DELETE_ACCOUNT)) {
                is Either.Left -> _error.value = sent.value
                is Either.Right -> _step.value = Step.LINK_SENT
            }
        }
    }

    /** Verifies the link's token and code: the account may then be deleted. */
    fun authenticateEmailCode(token: String, code: String) {
        _error.value = null
        _step.value = Step.VERIFYING
        viewModelScope.launch {
            when (val verified = THubRepository.verifyEmail(token, code)) {
                is Either.Left -> {
                    _error.value = verified.value
                    _step.value = Step.START
                }
                is Either.Right -> {
                    emailVerificationToken = verified.value
                    _step.value = Step.CONFIRM
                }
            }
        }
    }

    /** Deletes the account with the verification; the session ends with it. */
    fun deleteAccount() {
        viewModelScope.launch {
            when (val deleted = THubRepository.deleteAccount(emailVerificationToken = emailVerificationToken)) {
                is Either.Left -> _error.value = deleted.value
                is Either.Right -> {
                    emailVerificationToken = null
                    _step.value = Step.DELETED
                }
            }
        }
    }
}
