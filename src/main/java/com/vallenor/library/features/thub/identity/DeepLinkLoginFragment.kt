/*
 * Completes a sign-in link inside the bottom sheet. It shows a waiting state, then finds the
 * provider by the host stored in its arguments and rebuilds the login parameters from the same
 * bundle that newInstance filled. For a magic link it first stores the link's token in the auth
 * flow model, then runs the provider's doLogin. Only a Left result is handled here, as a snackbar;
 * success is left to the provider.
 */
package com.vallenor.library.features.thub.identity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import arrow.core.Either
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.features.thub.authflow.THubAuthContainerFlowFragment
import kotlinx.coroutines.launch

/**
 * The user bottom sheet page that completes a sign-in link: it shows that it signs in and has the
 * link's provider complete it (MagickLinkIdentityProvider hands the link to the sign-in flow).
 */
class DeepLinkLoginFragment : AbstractFragment<AbstractArea, ChurchActivity>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_thub_flow, container, false)
        view.findViewById<TextView>(R.id.flow_message)!!.setText(R.string.deep_link_login_signing_in)
        view.findViewById<Button>(R.id.flow_button)!!.visibility = View.GONE
        view.findViewById<View>(R.id.flow_progress)!!.visibility = View.VISIBLE
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only on first creation, so a configuration change does not process the same link a
        // second time.
        if (savedInstanceState != null) return
        val args = requireArguments()
        // With an unknown or missing host nothing runs and the spinner stays shown.
        val provider = DeepLinkLoginIdentityProvider.forHost(args.getString(ARG_HOST)) ?: return
        val params = provider.extractLoginParameters(args)
        val activity = requireActivity() as ChurchActivity
        // the link's own challenge token is the one its code answers
        (params as? MagickLinkIdentityProvider.MagickLinkLoginParameters)?.let {
            THubAuthContainerFlowFragment.getTHubAuthFlowViewModel(activity).setEmailChallenge(null, it.token)
        }
        // The view lifecycle scope cancels the login if the view is destroyed, and it is not
        // restarted after recreation.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = provider.doLogin(activity, params)
            if (result is Either.Left) {
                // The message may be null; orEmpty gives the snackbar an empty text instead.
                activity.showErrorSnackbar(view, result.value.cause, result.value.message.orEmpty())
            }
        }
    }

    companion object {
        private const val ARG_HOST = "com.vallenor.library.features.thub.identity.DeepLinkLoginFragment.ARG_HOST"

        fun newInstance(churchId: String, host: String, params: LoginIdentityProvider.LoginParameters): DeepLinkLoginFragment =
            DeepLinkLoginFragment().apply {
                // The church id, the host and the parameters share one bundle, so the parameters'
                // keys must not reuse these two keys.
                arguments = Bundle().also {
                    it.putString(LibApplication.XTRA_CHURCH_ID, churchId)
                    it.putString(ARG_HOST, host)
                    // The parameters write themselves into the arguments, which
                    // extractLoginParameters(args) reads back in onViewCreated.
                    params.toBundle(it)
                }
            }
    }
}
