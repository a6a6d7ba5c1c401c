package com.vallenor.library

/**
 * Implemented by a player fragment that wants to hear the back press of its hosting
 * VideoPlayerActivity before the activity finishes.
 */
interface OnBackPressedListener {
    fun onBackPressed()
}
