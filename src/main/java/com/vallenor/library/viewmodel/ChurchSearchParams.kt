package com.vallenor.library.viewmodel

import android.location.Location

/** What a church search asks for: the text typed (blank for none) and the user's location, when known. */
data class ChurchSearchParams(val query: String?, val myLocation: Location?)
