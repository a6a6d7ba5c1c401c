package com.cyvaro.kmm.thub

/**
 * What one step of the THub sign-in / sign-up flow sends (TCMTHubAuthFlowManager): the e-mail
 * challenge's token and code to verify, then the verification token (with the names, to sign up).
 */
class TCMTHubAuthFlowRequestBody(
    val email: String? = null,
    val token: String? = null,
    val code: String? = null,
    val firstName: String? = null,
    val lastName: String? = null
)
