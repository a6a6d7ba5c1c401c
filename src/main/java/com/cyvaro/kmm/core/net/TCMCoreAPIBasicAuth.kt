package com.cyvaro.kmm.core.net

/** HTTP basic credentials of a request (TCMCoreClient.postForm). */
data class TCMCoreAPIBasicAuth(val user: String, val password: String)
