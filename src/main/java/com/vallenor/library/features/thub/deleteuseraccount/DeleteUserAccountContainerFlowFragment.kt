/*
 * Drives the delete-account page of the user bottom sheet from DeleteAccountViewModel, which is
 * taken from the activity rather than this fragment. Any code that calls getDeleteAccountViewModel
 * with the same activity therefore shares the same step and error. The step LiveData decides the
 * message, whether the single button shows and the progress indicator. The error LiveData raises a
 * snackbar. The button sends the link in every step except CONFIRM, where it deletes the account.
 */
package com.vallenor.library.features.thub.deleteuseraccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.features.thub.THubManager

/**
 * The delete-account flow in the user bottom sheet, over the activity's DeleteAccountViewModel:
 * send the confirmation link, then (the link verified) delete the account.
 */
class DeleteUserAccountContainerFlowFragment : AbstractFragment<AbstractArea, ChurchActivity>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_thub_flow, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as ChurchActivity
        // Activity scope keeps the step when this fragment's view is recreated, so a user at
        // CONFIRM does not fall back to START.
        val viewModel = getDeleteAccountViewModel(activity)
        val message = view.findViewById<TextView>(R.id.flow_message)!!
        val button = view.findViewById<Button>(R.id.flow_button)!!
        val progress = view.findViewById<View>(R.id.flow_progress)!!
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setTitle(R.string.delete_account_title)
        toolbar.inflateMenu(R.menu.menu_user_login)
        // Any item of the inflated menu closes the sheet; the item is not checked.
        toolbar.setOnMenuItemClickListener { activity.closeUserBottomSheet(); true }

        viewModel.step.observe(viewLifecycleOwner) { step ->
            progress.visibility = if (step == DeleteAccountViewModel.Step.VERIFYING) View.VISIBLE else View.GONE
            // LINK_SENT hides the button while the link is awaited, and VERIFYING shows only the
            // progress indicator.
            button.visibility = if (step == DeleteAccountViewModel.Step.START || step == DeleteAccountViewModel.Step.CONFIRM) View.VISIBLE else View.GONE
            when (step) {
                DeleteAccountViewModel.Step.START -> {
                    message.setText(R.string.delete_account_start)
                    button.setText(R.string.delete_account_send_link)
                }
                // orEmpty still fills the format argument when no user is signed in, giving an
                // empty address rather than a failure.
                DeleteAccountViewModel.Step.LINK_SENT -> message.text = getString(R.string.delete_account_link_sent, THubManager.user?.email.orEmpty())
                DeleteAccountViewModel.Step.VERIFYING -> message.setText(R.string.thub_auth_flow_verifying)
                DeleteAccountViewModel.Step.CONFIRM -> {
                    message.setText(R.string.delete_account_confirm)
                    button.setText(R.string.delete_account_button)
                }
                // Null is grouped with DELETED so the when covers the nullable value the observer
                // can receive; both show the deleted text.
                DeleteAccountViewModel.Step.DELETED, null -> message.setText(R.string.delete_account_deleted)
            }
        }
        // LiveData hands its latest value to each new observer, so an error left set in the model
        // shows again when the view is recreated.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) activity.showErrorSnackbar(view, error.cause, error.message)
        }
        button.setOnClickListener {
            // The step is read at tap time: after a failed verification authenticateEmailCode
            // returns to START, so the same button sends a new link.
            if (viewModel.step.value == DeleteAccountViewModel.Step.CONFIRM) viewModel.deleteAccount() else viewModel.sendLink()
        }
    }

    companion object {
        /** The flow's model, one per activity. */
        @JvmStatic
        fun getDeleteAccountViewModel(activity: FragmentActivity): DeleteAccountViewModel =
            ViewModelProvider(activity).get(DeleteAccountViewModel::class.java)

        @JvmStatic
        fun newInstance(args: Bundle?) = DeleteUserAccountContainerFlowFragment().apply { arguments = args }
    }
}
