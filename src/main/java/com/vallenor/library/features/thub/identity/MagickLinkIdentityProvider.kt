/*
 * Reads magic-link deep links for sign-in and account deletion, and sends each to the matching
 * screen flow. The token, code and flow values come either from the link's query string or from
 * intent extras, and travel between activities in a Bundle under the XTRA_ keys.
 * handleIntentFromCallbackActivity forwards a parsed link to ChurchActivity. There,
 * processIdentityIntent strips the values from the intent and then either continues account
 * deletion or opens a DeepLinkLoginFragment bottom sheet. doLogin feeds the code into the view
 * model for whichever flow the link names, and a flow equal to DELETE_ACCOUNT picks the deletion
 * path in both places.
 */
package com.vallenor.library.features.thub.identity

import android.content.Intent
import android.os.Bundle
import arrow.core.Either
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.features.thub.authflow.THubAuthContainerFlowFragment
import com.vallenor.library.features.thub.authflow.THubAuthFlowEmailScreenType
import com.vallenor.library.features.thub.deleteuseraccount.DeleteUserAccountContainerFlowFragment
import com.vallenor.library.repository.ErrorResult
import com.cyvaro.kmm.thub.TCMTHubManager

class MagickLinkIdentityProvider : DeepLinkLoginIdentityProvider("magic") {
    companion object {
        private val TAG = MagickLinkIdentityProvider::class.java.simpleName
        private const val DEBUG = false

        private const val XTRA_TOKEN = "com.vallenor.library.features.thub.identity.MagickLinkIdentityProvider.XTRA_TOKEN"
        private const val XTRA_CODE = "com.vallenor.library.features.thub.identity.MagickLinkIdentityProvider.XTRA_CODE"
        private const val XTRA_FLOW = "com.vallenor.library.features.thub.identity.MagickLinkIdentityProvider.XTRA_FLOW"
    }

    /**
     * All three values are required, and toBundle and removeFromBundle share the same keys, so
     * extras written by one can be cleared by the other.
     */
    data class MagickLinkLoginParameters(val token: String, val code: String, val flow: String) : LoginIdentityProvider.LoginParameters {
        override fun toBundle(bundle: Bundle) {
            bundle.putString(XTRA_TOKEN, token)
            bundle.putString(XTRA_CODE, code)
            bundle.putString(XTRA_FLOW, flow)
        }

        override fun removeFromBundle(bundle: Bundle) {
            bundle.remove(XTRA_TOKEN)
            bundle.remove(XTRA_CODE)
            bundle.remove(XTRA_FLOW)
        }
    }

    override fun extractLoginParameters(intent: Intent): LoginIdentityProvider.LoginParameters? {
        return try {
            val data = intent.data

            if (data != null) {
                // Each missing query parameter throws through !! and is caught below, so the whole
                // call returns null instead of partial parameters; for example "?token=a&code=b"
                // with no flow gives null.
                val token = data.getQueryParameter("token")!!
                val code = data.getQueryParameter("code")!!
                val flow = data.getQueryParameter("flow")!!
                MagickLinkLoginParameters(token,code, flow)
            } else {
                // With no link data it falls back to extras written by toBundle; null extras also
                // end in null through the catch.
                val args = intent.extras!!
                extractLoginParameters(args)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun extractLoginParameters(args: Bundle?): LoginIdentityProvider.LoginParameters? {
        return try {
            val token = args!!.getString(XTRA_TOKEN)!!
            val code = args.getString(XTRA_CODE)!!
            val flow = args.getString(XTRA_FLOW)!!
            MagickLinkLoginParameters(token, code, flow)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun doLogin(
        activity: ChurchActivity,
        loginParameters: LoginIdentityProvider.LoginParameters?
    ): Either<ErrorResult, THubManager.LOGIN_RESULT>? {
        // Callers must pass MagickLinkLoginParameters, since this cast throws for any other type
        // or null and nothing here catches it.
        loginParameters as MagickLinkLoginParameters
        val token = loginParameters.token
        val code = loginParameters.code

        // Account deletion continues in its own flow, using both token and code.
        if(loginParameters.flow == TCMTHubManager.TCMThubAuthFlowType.DELETE_ACCOUNT.toString()) {
            DeleteUserAccountContainerFlowFragment.getDeleteAccountViewModel(activity).authenticateEmailCode(token, code)
            activity.openDeleteAccountFlowContinued(null)
        } else {
            // The sign-in path uses only the code; the token is not passed on.
            THubAuthContainerFlowFragment.getTHubAuthFlowViewModel(activity).authenticateEmailCode(code)
            activity.openTHubAuthFlow(null)
        }

        // Both branches return NOT_LOGGED_IN; this method neither waits for nor reports the result
        // of authenticateEmailCode.
        return Either.Right(THubManager.LOGIN_RESULT.NOT_LOGGED_IN)
    }

    override fun handleIntentFromCallbackActivity(activity: IdentityCallbackActivity, intent: Intent) {
        val params = extractLoginParameters(intent)
        if(params != null) {
            val newIntent = Intent(activity, ChurchActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings an existing ChurchActivity on the stack to the
            // front instead of stacking a new copy, and NO_HISTORY keeps it out of the history
            // stack once the user leaves it.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY)
            // Both the link data and the bundled extras are copied, so the receiving side can
            // parse from the data first.
            newIntent.data = intent.data
            newIntent.putExtra("ARGS_PROVIDER_NAME", deepLinkHost)
            // processIdentityIntent reads this church id with !!, so it must be set whenever
            // parameters are forwarded.
            newIntent.putExtra("com.vallenor.XTRA_CHURCH_ID", LibApplication.getInstance().homeChurchId)
            newIntent.putExtras(Bundle().apply { params.toBundle(this) })
            activity.startActivity(newIntent)
        }
    }

    override fun processIdentityIntent(churchActivity: ChurchActivity, intent: Intent) {
        if(intent.extras != null) {
            val params = extractLoginParameters(intent)
            if(params != null) {
                // Throws if the forwarded church id extra is absent, and nothing here catches it.
                val churchId = intent.getStringExtra("com.vallenor.XTRA_CHURCH_ID")!!
                // Removing the parameter extras and the data means a second pass over the same
                // intent finds neither, extractLoginParameters returns null, and the flow is not
                // opened twice.
                intent.replaceExtras(intent.extras!!.apply { params.removeFromBundle(this) })
                intent.data = null
                churchActivity.intent = intent

                // Account deletion continues in its own flow, using both token and code.
                if ((params is MagickLinkLoginParameters)) {
                    if(params.flow == TCMTHubManager.TCMThubAuthFlowType.DELETE_ACCOUNT.toString()) {
                        DeleteUserAccountContainerFlowFragment.getDeleteAccountViewModel(churchActivity).authenticateEmailCode(
                            params.token,
                            params.code
                        )
                        churchActivity.openDeleteAccountFlowContinued(null)
                        return
                    }
                }
                // Every flow other than DELETE_ACCOUNT, sign-in included, lands here and shows the
                // deep-link login sheet for this host and church.
                churchActivity.openUserBottomSheet(
                    DeepLinkLoginFragment.newInstance(
                        churchId,
                        deepLinkHost,
                        params
                    ), ChurchActivity.BOTTOM_SHEET_TYPE.THUB_AUTH_FLOW, false, false
                )
            }
        }
    }

    /**
     * Switches the shared auth view model to the SIGN_IN email screen before the flow opens,
     * passing args through unchanged.
     */
    override fun startLogin(activity: ChurchActivity, args: Bundle?) {
        val viewModel = THubAuthContainerFlowFragment.getTHubAuthFlowViewModel(activity)
        viewModel.startEmailVerification(THubAuthFlowEmailScreenType.SIGN_IN)
        activity.openTHubAuthFlow(args)
    }
}
