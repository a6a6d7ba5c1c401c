package com.vallenor.library.repository

/**
 * A failed repository call: a short cause (shown as a title) and an optional longer message.
 */
data class ErrorResult(val cause: String, val message: String?) {

    /** The cause under the name the chat code logs it with. */
    val reason: String
        get() = cause
}
