/*
 * Drives the bottom sheet's sign-in and sign-up screen from the THubAuthFlowViewModel kept per
 * activity. The step observer shows only the views of the current step: the names (sign-up only)
 * and e-mail on EMAIL, the code on CODE, and a progress view on VERIFYING. On SIGNED_IN it closes
 * the sheet. The single button sends the e-mail challenge on the EMAIL step and verifies the typed
 * code otherwise, and every error the model reports appears as a snackbar.
 */
package com.vallenor.library.features.thub.authflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.util.Utils

/**
 * The sign-in / sign-up flow in the user bottom sheet, over the activity's THubAuthFlowViewModel:
 * the e-mail step (with the names to sign up), the code step, then the sheet closes signed in.
 */
class THubAuthContainerFlowFragment : AbstractFragment<AbstractArea, ChurchActivity>() {

    private lateinit var viewModel: THubAuthFlowViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_thub_flow, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as ChurchActivity
        // The model is scoped to the activity, so its step, e-mail and challenge survive this
        // fragment's view being recreated.
        viewModel = getTHubAuthFlowViewModel(activity)
        val message = view.findViewById<TextView>(R.id.flow_message)!!
        val firstName = view.findViewById<EditText>(R.id.flow_first_name)!!
        val lastName = view.findViewById<EditText>(R.id.flow_last_name)!!
        val email = view.findViewById<EditText>(R.id.flow_email)!!
        val code = view.findViewById<EditText>(R.id.flow_code)!!
        val button = view.findViewById<Button>(R.id.flow_button)!!
        val progress = view.findViewById<View>(R.id.flow_progress)!!

        val toolbar = view.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!
        // The title is chosen once, from screenType at view creation, and does not follow later
        // changes.
        toolbar.setTitle(if (viewModel.screenType == THubAuthFlowEmailScreenType.SIGN_UP) R.string.thub_auth_flow_title_sign_up else R.string.thub_auth_flow_title_sign_in)
        toolbar.inflateMenu(R.menu.menu_user_login)
        toolbar.setOnMenuItemClickListener { activity.closeUserBottomSheet(); true }

        viewModel.step.observe(viewLifecycleOwner) { step ->
            val signUp = viewModel.screenType == THubAuthFlowEmailScreenType.SIGN_UP
            firstName.visibility = if (step == THubAuthFlowViewModel.Step.EMAIL && signUp) View.VISIBLE else View.GONE
            // The last name is shown and hidden together with the first name.
            lastName.visibility = firstName.visibility
            email.visibility = if (step == THubAuthFlowViewModel.Step.EMAIL) View.VISIBLE else View.GONE
            code.visibility = if (step == THubAuthFlowViewModel.Step.CODE) View.VISIBLE else View.GONE
            progress.visibility = if (step == THubAuthFlowViewModel.Step.VERIFYING) View.VISIBLE else View.GONE
            // There is no button while verifying, so a code cannot be submitted twice.
            button.visibility = if (step == THubAuthFlowViewModel.Step.EMAIL || step == THubAuthFlowViewModel.Step.CODE) View.VISIBLE else View.GONE
            when (step) {
                THubAuthFlowViewModel.Step.EMAIL -> {
                    message.setText(R.string.magic_link_detail)
                    button.setText(R.string.thub_auth_flow_send_code)
                }
                THubAuthFlowViewModel.Step.CODE -> {
                    message.text = getString(R.string.thub_auth_flow_code_sent, viewModel.email.orEmpty())
                    button.setText(R.string.thub_auth_flow_verify)
                }
                THubAuthFlowViewModel.Step.VERIFYING -> message.setText(R.string.thub_auth_flow_verifying)
                // A null step is treated the same as SIGNED_IN and closes the sheet.
                THubAuthFlowViewModel.Step.SIGNED_IN, null -> activity.closeUserBottomSheet()
            }
        }
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) activity.showErrorSnackbar(view, error.cause, error.message)
        }
        button.setOnClickListener {
            // The button only appears on EMAIL and CODE, so every other click verifies the code.
            if (viewModel.step.value == THubAuthFlowViewModel.Step.EMAIL) {
                val address = email.text.toString().trim()
                // The address is checked on the device first; an invalid address sets the field's
                // error and sends nothing.
                if (!Utils.isEmailValid(address)) {
                    email.error = getString(R.string.email_validation_error)
                    return@setOnClickListener
                }
                // The name fields are always passed, trimmed, even on sign-in where they are
                // hidden; empty fields are sent as "" rather than null.
                viewModel.sendEmailChallenge(address, firstName.text.toString().trim(), lastName.text.toString().trim())
            } else {
                viewModel.authenticateEmailCode(code.text.toString().trim())
            }
        }
    }

    companion object {
        /** The flow's model, one per activity; it signs in for the activity's church. */
        @JvmStatic
        fun getTHubAuthFlowViewModel(activity: FragmentActivity): THubAuthFlowViewModel =
            ViewModelProvider(activity).get(THubAuthFlowViewModel::class.java).also { model ->
                (activity as? ChurchActivity)?.church?.organizationId?.let { model.organizationId = it }
            }

        @JvmStatic
        fun newInstance(args: Bundle?) = THubAuthContainerFlowFragment().apply { arguments = args }
    }
}
