package com.vallenor.library.model

/**
 * The signed-in THub user (THubManager.user), known by its People id.
 */
class User(val peopleUserId: String?)
