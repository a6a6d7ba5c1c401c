/*
 * Collects an email address in the host's user bottom sheet and asks THubRepository to send a
 * sign-in link to it. A tap on the send button or the keyboard's Done action leads to doSendLink,
 * which validates the input and hands it to sendLink. sendLink runs the request on the IO
 * dispatcher, tied to the view's lifecycle, and bracketed by the host activity's spinner. On
 * success it stores the email and challenge token in the auth flow view model and shows a dialog
 * that cannot be cancelled. On failure it shows a snackbar and lets the button take taps again.
 */
package com.vallenor.library.features.thub.identity

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import arrow.core.Either

import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.databinding.FragmentMagicLinkSendEmailBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.features.thub.THubRepository
import com.vallenor.library.features.thub.authflow.THubAuthContainerFlowFragment
import com.vallenor.library.model.Church
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.Utils
import com.vallenor.library.view.ClearErrorTextWatcher
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MagicLinkSendEmailFragment : AbstractFragment<AbstractArea, ChurchActivity>(),
    TextView.OnEditorActionListener {

    private var _binding: FragmentMagicLinkSendEmailBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so every use must fall inside the
     * view's lifetime.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMagicLinkSendEmailBinding.inflate(inflater, container, false)

        binding.toolbar.title = null
        binding.toolbar.navigationIcon = null
        binding.toolbar.inflateMenu(R.menu.menu_user_login)
        // Any menu item closes the sheet, because the item id is never checked.
        binding.toolbar.setOnMenuItemClickListener {
            DeviceUtil.hideSoftKeyboard(this.activity)
            (owner as ChurchActivity).closeUserBottomSheet()
            true
        }

        binding.emailText.setOnEditorActionListener(this)
        // onEditorAction only handles events whose view id is email_text, so events from the
        // button fall through and return false.
        binding.sendLinkButton.setOnEditorActionListener(this)

        // Reset spinner title to default
        (owner as ChurchActivity).resetSpinnerTitle()

        binding.emailText.addTextChangedListener(
            ClearErrorTextWatcher(
                textInputLayout = binding.email
            )
        )

        binding.email.requestFocus()

        binding.sendLinkButton.setOnClickListener { doSendLink() }
        // Re-enabled on every view creation, because doSendLink turns it off before each request.
        binding.sendLinkButton.isClickable = true

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null

        // Reset spinner title to default
        (owner as ChurchActivity).resetSpinnerTitle()
    }

    /**
     * Blankness is checked before format, so a whitespace-only entry gets the required-field
     * message and never the format one. Either error leaves the button enabled and sends no
     * request.
     */
    private fun doSendLink() {
        // VALIDATE USER INPUT
        val email: String = binding.email.editText!!.text.toString()

        if (email.isBlank()) {
            binding.email.error =
                getString(R.string.activity_thub_signup_error_required_field)
            return
        } else if (!Utils.isEmailValid(email)) {
            binding.email.error = getString(R.string.email_validation_error)
            return
        }

        // Hide the keyboard
        DeviceUtil.hideSoftKeyboard(binding.email.editText, owner)
        binding.email.clearFocus()
        // Blocks a second tap from starting a parallel send while this one is in flight.
        binding.sendLinkButton.isClickable = false

        sendLink(email)
    }

    private fun sendLink(email: String) {

        // Tied to the view, so a result that comes back after the sheet is closed is dropped.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

            // START WAIT ANIMATION
            startWaitAnimation()

            // PROCESS THROUGH A SEPARATE THREAD
            var answer = false
            // These locals are written on the IO thread and read only after withContext returns,
            // because the coroutine suspends until that block finishes.
            var challengeToken: String? = null
            var errorMessage: String? = null

            withContext(Dispatchers.IO) {

                try {
                    // Right carries the challenge token and Left carries an error whose message is
                    // shown to the user.
                    when (val possibleErrorResult = THubRepository.sendEmailChallenge(email)) {
                        is Either.Right -> {
                            challengeToken = possibleErrorResult.value
                            answer = true
                        }

                        is Either.Left -> {
                            errorMessage = possibleErrorResult.value.message
                        }
                    }
                } catch (e: Exception) {
                    // A thrown exception leaves answer false and errorMessage null, so it ends in
                    // the generic connection-error snackbar.
                    e.printStackTrace()
                }
            }

            // PROCESS UI THREAD
            if (answer) {
                // the code page of the link's sign-in names this address
                THubAuthContainerFlowFragment.getTHubAuthFlowViewModel(requireActivity()).setEmailChallenge(email, challengeToken!!)

                // getChurch()!! throws if no church has been set. The spinner keeps running until
                // the dialog's only button is pressed.
                val builder = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(this@MagicLinkSendEmailFragment.getChurch()!!.name)
                    .setMessage(getString(R.string.magic_link_success_alert_message, email))
                    .setNeutralButton(
                        R.string.activity_magic_link_callback_authenticating_dialog_ok_button,
                        DialogInterface.OnClickListener { dialog, which ->
                            stopWaitAnimation() // STOP WAIT ANIMATION
                            owner?.onBackPressed()
                            owner?.onBackPressed()
                        })
                (owner as ChurchActivity).showDialog(builder).setCancelable(false)

                // Skips the failure handling below, so the button stays disabled on success.
                return@launch
            }
            // A null message and a blank one both get the generic text.
            if (errorMessage.isNullOrBlank()) {
                stopWaitAnimation() // STOP WAIT ANIMATION
                (owner as ChurchActivity).showErrorSnackbar(binding.root, "Error", "Connection Error")
            } else {
                stopWaitAnimation() // STOP WAIT ANIMATION
                (owner as ChurchActivity).showErrorSnackbar(binding.root, "Error", errorMessage)
            }
            // The button takes taps again, so a failed send can be retried
            binding.sendLinkButton.isFocusable = true
            binding.sendLinkButton.isClickable = true
        }
    }

    /**
     * Turns off focus and clicks on both the field and the button, then starts the host's spinner.
     */
    private fun startWaitAnimation() {

        binding.email.clearFocus()
        binding.email.isFocusable = false
        binding.email.isClickable = false

        binding.sendLinkButton.clearFocus()
        binding.sendLinkButton.isFocusable = false
        binding.sendLinkButton.isClickable = false

        // Show a processing spinner
        (owner as ChurchActivity).startSpinner()
    }

    private fun stopWaitAnimation() {
        // Stop the processing spinner
        (owner as ChurchActivity).stopSpinner()
    }

    /**
     * A null church leaves the current colors unchanged. This method writes to binding, so it must
     * only run while the view exists.
     */
    override fun notifyChurch(newChurch: Church?) {
        super.notifyChurch(newChurch)

        newChurch?.also { church ->

            binding.sendLinkButton.setBackgroundColor(church.themeColor)
            binding.logo.setColorFilter(church.themeColor)

            getThemeHelper().setChurchThemeColor(
                binding.title,
                binding.detail,
            )
        }
    }

    /**
     * Stops the spinner on pause, but a running request is only cancelled when the view is
     * destroyed. A result that arrives after resume still runs the UI branch in sendLink.
     */
    override fun onPause() {
        (owner as ChurchActivity).stopSpinner()
        super.onPause()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action from the email field is consumed. Returning true keeps the default
        // IME handling from running as well.
        if (actionId == EditorInfo.IME_ACTION_DONE && v.id == R.id.email_text) {

            // VALIDATE USER INPUT
            val email: String = binding.emailText.text.toString()

            if (email.isBlank()) {
                binding.email.error =
                    getString(R.string.activity_thub_signup_error_required_field)
                return true
            } else if (!Utils.isEmailValid(email)) {
                binding.email.error = getString(R.string.email_validation_error)
                return true
            }

            // doSendLink reads and validates the field again before sending.
            doSendLink()

            return true
        }
        return false
    }

    companion object {
        private val TAG = MagicLinkSendEmailFragment::class.java.simpleName
        private const val DEBUG = false

        fun newInstance(args: Bundle? = null): MagicLinkSendEmailFragment {
            val fragment = MagicLinkSendEmailFragment()
            // The args are stored as given, and may be null. Nothing in this class reads them.
            fragment.arguments = args

            return fragment
        }
    }
}
