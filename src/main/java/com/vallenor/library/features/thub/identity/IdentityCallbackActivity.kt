package com.vallenor.library.features.thub.identity

import android.app.Activity
import android.os.Bundle
import android.util.Log

/**
 * Receives the sign-in links into the app (<scheme>-<package>://magic?token=&code=&flow=, see the
 * manifest) and hands each to the provider of its host, which forwards it to the church screen.
 */
class IdentityCallbackActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = DeepLinkLoginIdentityProvider.forHost(intent.data?.host)
        if (provider != null) {
            provider.handleIntentFromCallbackActivity(this, intent)
        } else {
            Log.w(TAG, "onCreate() no sign-in provider for ${intent.data}")
        }
        finish()
    }

    companion object {
        private val TAG = IdentityCallbackActivity::class.java.simpleName
    }
}
