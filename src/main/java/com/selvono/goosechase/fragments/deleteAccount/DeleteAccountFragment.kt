/*
 * Shows the account deletion screen, which waits for the view model's role lookup and then shows
 * either a typed-confirmation form or, for organization owners, an explanation with only a dismiss
 * button. Typing the upper-cased deleteAccount string enables the delete button. Clicking it
 * disables the button and asks the view model to delete. The result arrives through LiveData and
 * opens an alert. This fragment is the alert callback, so dismissing the alert either logs out
 * after a success or re-enables the button after a failure.
 */
package com.selvono.goosechase.fragments.deleteAccount

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.selvono.goosechase.GooseChaseApplication
import com.selvono.goosechase.R
import com.selvono.goosechase.activities.DeleteAccountActivity
import com.selvono.goosechase.data.AppDataController
import com.selvono.goosechase.databinding.FragmentDeleteAccountBinding
import com.selvono.goosechase.util.Util

/**
 * Implements the alert callback itself so that dismissing the result dialog can choose between
 * logout and retry.
 */
class DeleteAccountFragment : Fragment(), Util.AlertCallback {
    private lateinit var viewModel: DeleteAccountFragmentViewModel
    private lateinit var binding: FragmentDeleteAccountBinding
    private lateinit var deleteAccountActivity: DeleteAccountActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentDeleteAccountBinding.inflate(layoutInflater)
        // The host must be DeleteAccountActivity, otherwise this cast throws a ClassCastException.
        val application = (activity as DeleteAccountActivity).application
        // The factory passes in the application, and the view model is scoped to this fragment, so
        // its role lookup is kept across configuration changes.
        viewModel = ViewModelProvider(
            this,
            DeleteAccountFragmentViewModelFactory(application as GooseChaseApplication)
        ).get(DeleteAccountFragmentViewModel::class.java)
        binding.deleteAccountFragmentViewModel = viewModel
        // Lets the layout's data-binding expressions observe LiveData on this fragment's
        // lifecycle.
        binding.lifecycleOwner = this
        deleteAccountActivity = activity as DeleteAccountActivity

        binding.deleteAccountEditText.getInputView().addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The button is only enabled once the user types the confirmation word in upper case
                val text = s.toString()
                val confirmText = getString(R.string.deleteAccount).uppercase()
                // The comparison is case-sensitive, so typing the word in lowercase or mixed case
                // leaves the button disabled.
                binding.deleteAccountButton.isEnabled = text.compareTo(confirmText, false) == 0
            }

        })


        binding.deleteAccountButton.setOnClickListener {
            // Disabled before the request so repeated taps cannot start a second deletion, and
            // onAlertDismissed turns it back on only after a failure.
            binding.deleteAccountButton.isEnabled = false
            viewModel.deleteAccount()
        }

        binding.nevermindButton.setOnClickListener {
            activity?.finish()
        }
        initUserRoleObserver()
        initAccountDeletionObserver()

        return binding.root
    }

    private fun initUserRoleObserver() {
        // A null response means the role lookup failed, so the user gets a network toast and the
        // screen closes; any non-null response hides the spinner and reveals the content.
        viewModel.userRoleInfo.observe(viewLifecycleOwner) { userRoleInfo ->
            userRoleInfo?.let {
                val ownedOrgName = it.nameOfOwnedOrganization

                if (ownedOrgName == null) {
                    // Users without an owned organization get the full form, and the body text
                    // depends only on whether they organize games.
                    binding.deleteAccountBody.text = if (it.isGameOrganizer)
                        getString(R.string.deleteAccountOrganizerMessage)
                    else
                        getString(R.string.deleteAccountParticipantMessage)
                } else {
                    // Organization owners cannot delete their account here, so only the explanation is shown
                    binding.deleteAccountEditText.visibility = View.GONE
                    val prefixString = getString(R.string.deleteAccountOwnerMessagePrefix)
                    val orgNameString = getString(R.string.deleteAccountOwnerMessageOrgName,
                        userRoleInfo.nameOfOwnedOrganization)
                    val postfixString = getString(R.string.deleteAccountOwnerMessagePostfix)
                    // Only the organization name is bold, placed between the prefix and postfix
                    // strings.
                    val message = SpannableStringBuilder()
                        .append(prefixString)
                        .append(orgNameString, StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        .append(postfixString)
                    binding.deleteAccountBody.text = message
                    binding.deleteAccountConfirmationTxt.visibility = View.GONE
                    binding.deleteAccountEditText.visibility = View.GONE
                    binding.deleteAccountButton.visibility = View.GONE
                    // The relabelled never-mind button is the only action left for owners, and it
                    // closes the activity.
                    binding.nevermindButton.text = getString(R.string.deleteAccountNeverMind)
                }
                binding.loadingSpinner.visibility = View.GONE
                binding.deleteAccountLayoutContainer.visibility = View.VISIBLE
            } ?: run {
                Util.showNetworkFailureToast(requireContext())
                activity?.finish()
            }
        }
    }

    private fun initAccountDeletionObserver() {
        // Only an explicit true or false opens a dialog, so the unset initial value shows nothing.
        viewModel.accountDeletionSuccessful.observe(viewLifecycleOwner) {
            if (it == true) {
                Util.showAlertDialog(
                    requireContext(),
                    getString(R.string.deleteAccountDialogSuccessTitle),
                    getString(R.string.deleteAccountDialogSuccessMsg),
                    this
                )
            } else if (it == false) {
                Util.showAlertDialog(
                    requireContext(),
                    getString(R.string.deleteAccountDialogErrorTitle),
                    getString(R.string.deleteAccountDialogErrorMsg),
                    this
                )
            }
        }
    }

    /**
     * Reads the stored LiveData value, so the choice follows the most recent deletion outcome.
     */
    override fun onAlertDismissed() {
        if (viewModel.accountDeletionSuccessful.value == true) {
            // After a confirmed deletion the session is ended through the app-wide data
            // controller.
            AppDataController.getInstance(deleteAccountActivity.application)
                .logout(activity)
        } else {
            binding.deleteAccountButton.isEnabled = true
        }
    }
}
