package com.cyvaro.kmm.thub

/**
 * The steps of the THub sign-in and sign-up flow, run through TCMTHubManager: an e-mail challenge's
 * code is verified (VERIFY_EMAIL_CODE gives the verification token), then the verified e-mail is
 * authenticated (AUTHENTICATE gives a session token: the user's session when signing in, a new
 * user's when signing up).
 */
object TCMTHubAuthFlowManager {

    enum class TCMAuthStateMode { SIGN_IN, SIGN_UP }

    enum class TCMAppsAuthFlowManagerAction { VERIFY_EMAIL_CODE, AUTHENTICATE }

    /** The answer of a step: its token, or the error that stopped it. */
    class TCMTHubAuthFlowResponse(val token: String? = null, val error: Error? = null) {
        enum class MessageType { INVALID_REQUEST, REFUSED }

        class Error(val messageType: MessageType, val message: String?)
    }

    object TCMAppsAuthFlowManager {

        suspend fun performAuthAction(
            mode: TCMAuthStateMode,
            action: TCMAppsAuthFlowManagerAction,
            data: TCMTHubAuthFlowRequestBody
        ): TCMTHubAuthFlowResponse {
            val token = data.token ?: return invalid("A token is needed.")
            val answer = when (action) {
                TCMAppsAuthFlowManagerAction.VERIFY_EMAIL_CODE ->
                    TCMTHubManager.verifyEmailChallengeToken(token, data.code ?: return invalid("A code is needed."))
                TCMAppsAuthFlowManagerAction.AUTHENTICATE -> when (mode) {
                    TCMAuthStateMode.SIGN_IN -> TCMTHubManager.fetchMagicLinkToken(token)
                    TCMAuthStateMode.SIGN_UP -> TCMTHubManager.register(
                        firstName = data.firstName.orEmpty(),
                        lastName = data.lastName.orEmpty(),
                        email = data.email ?: return invalid("An e-mail is needed."),
                        emailVerification = token,
                        pin = ""
                    )
                }
            }
            return answer.token?.let { TCMTHubAuthFlowResponse(it) }
                ?: TCMTHubAuthFlowResponse(error = TCMTHubAuthFlowResponse.Error(TCMTHubAuthFlowResponse.MessageType.REFUSED, answer.message))
        }

        private fun invalid(message: String) =
            TCMTHubAuthFlowResponse(error = TCMTHubAuthFlowResponse.Error(TCMTHubAuthFlowResponse.MessageType.INVALID_REQUEST, message))
    }
}
