package com.cyvaro.kmm.core.net

/** A server's answer as received: data is the raw response body, to be read with fromJSON. */
class TCMCoreAPIResponse(val data: String)
