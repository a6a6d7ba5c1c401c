package com.cyvaro.kmm.thub

/** Thrown when a call needs a signed-in THub session and there is none (or the server refused it). */
class UserNotAuthenticatedException(message: String? = null) : Exception(message)
