package com.vallenor.library.features.thub.identity

import android.content.Intent
import com.vallenor.library.ChurchActivity

/**
 * A sign-in that comes back as a link into the app (<scheme>-<package>://<deepLinkHost>?...):
 * IdentityCallbackActivity receives it and hands it on to the church screen, which processes it.
 */
abstract class DeepLinkLoginIdentityProvider(val deepLinkHost: String) : LoginIdentityProvider {

    /** Called by IdentityCallbackActivity with the link. */
    abstract fun handleIntentFromCallbackActivity(activity: IdentityCallbackActivity, intent: Intent)

    /** Called by the church screen with the intent handleIntentFromCallbackActivity sent it. */
    abstract fun processIdentityIntent(churchActivity: ChurchActivity, intent: Intent)

    companion object {
        private val providers: List<DeepLinkLoginIdentityProvider> by lazy { listOf(MagickLinkIdentityProvider()) }

        /** The provider of the links of the host, or null. */
        @JvmStatic
        fun forHost(host: String?): DeepLinkLoginIdentityProvider? = providers.firstOrNull { it.deepLinkHost == host }
    }
}
