/*
 * Base fragment for the user-info edit screens: it inflates a layout chosen by the subclass, wires
 * the cancel and OK buttons, and shows the current user's name and avatar. The view model comes
 * from THubManager in onAttach, so subclasses must call the five-argument onCreateView overload
 * after attach, since it dereferences that view model. Network status from the view model shows or
 * hides the spinner, and errors appear as a snackbar. Cancel returns to the owner's bottom sheet,
 * while OK runs commit, which subclasses extend to save.
 */
package com.vallenor.library.features.thub

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.transition.TransitionInflater
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.UserDetailsArea
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.Church
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.NetworkState
import com.vallenor.library.util.ThemeHelper
import com.vallenor.library.viewmodel.UserViewModel
import com.google.android.material.snackbar.Snackbar

abstract class AbstractEditUserInfoFragment() :
	AbstractFragment<UserDetailsArea, ChurchActivity>(), View.OnClickListener {
	companion object {
		private const val DEBUG = false
		private val TAG = AbstractEditUserInfoFragment::class.java.simpleName
	}

	protected var cancelButton: Button? = null

	protected var viewModel: UserViewModel? = null
	/**
	 * Holds the layout-specific cancel button id passed to onCreateView so onClick can match it;
	 * it is zero until then.
	 */
	private var cancelId: Int = 0
	private var userNameView: TextView? = null
	private var campusTextView: TextView? = null
	protected var profileImageView: ImageView? = null
	private var waitSpinner: View? = null
	private var spinnerDrawable: CircularProgressDrawable? = null
	private var saveButton: Button? = null

	/**
	 * Dismisses the keyboard, then hands back navigation to the owner's user bottom sheet, leaving
	 * without calling commit.
	 */
	private fun showInfoPanel() {
		DeviceUtil.hideSoftKeyboard(owner)
		owner!!.userBottomSheetOnBackPressed()
	}

	/**
	 * The base commit only hides the keyboard and clears focus; saving belongs to overrides.
	 */
	protected open fun commit() {
		DeviceUtil.hideSoftKeyboard(owner)
		owner!!.currentFocus?.clearFocus()
	}

	/**
	 * A null church leaves the previous campus label in place.
	 */
	override fun notifyChurch(newChurch: Church?) {
		super.notifyChurch(newChurch)
		if (newChurch != null) {
			campusTextView!!.text = newChurch.name
		}
	}

	/**
	 * Assigned here so the view model is set before onCreateView observes it.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		viewModel = THubManager.userViewModel
	}

	override fun onClick(v: View) {
		when (v.id) {
			cancelId -> {
				showInfoPanel()
			}
			R.id.ok -> {
				commit()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The same transition serves both entering and returning, so the shared element animates
		// symmetrically.
		val transition =
			TransitionInflater.from(requireContext()).inflateTransition(R.transition.edit_user_profile)
		sharedElementEnterTransition = transition
		sharedElementReturnTransition = transition
	}

	/**
	 * Inflates the given layout and sets up the wait spinner, the profile header and the buttons.
	 *
	 * @param inflater Gets xml from resources
	 * @param container Parent view of the inflated layout.
	 * @param savedInstanceState Saved state, if any.
	 * @param layoutId Layout to inflate.
	 * @param cancelId Id of the cancel button within the layout.
	 */
	fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
		layoutId: Int,
		cancelId: Int
	): View {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		val rootView = inflater.inflate(layoutId, container, false)

		waitSpinner = rootView.findViewById(R.id.waitSpinner)
		val spinnerImage = waitSpinner!!.findViewById<ImageView>(R.id.waitSpinnerImage)!!
		spinnerDrawable = CircularProgressDrawable(requireContext())
		spinnerDrawable!!.setColorSchemeColors(
			resources.getColor(R.color.cyvaroTHubPrimary),
			resources.getColor(R.color.cyvaroTHubSecondary)
		)
		spinnerDrawable!!.setStrokeWidth(ThemeHelper.dipToPixels(4.0f))
		// The drawable is the image's background and stays hidden until a RUNNING status arrives.
		spinnerImage.background = spinnerDrawable
		waitSpinner!!.visibility = View.GONE

		profileImageView = rootView.findViewById(R.id.profile_image)
		userNameView = rootView.findViewById(R.id.user_name)
		campusTextView = rootView.findViewById(R.id.church_name)

		// The id is stored before the listener is set, so clicks on this button reach the cancel
		// branch.
		this.cancelId = cancelId
		cancelButton = rootView.findViewById(cancelId)
		saveButton = rootView.findViewById(R.id.ok)
		cancelButton!!.setOnClickListener(this)
		saveButton!!.setOnClickListener(this)

		// Both observers are bound to the view lifecycle, so they are removed when the view is
		// destroyed and not stacked when it is recreated.
		viewModel!!.networkStatus.observe(viewLifecycleOwner, onNetworkStateChange)
		viewModel!!.error.observe(viewLifecycleOwner, onParseErrorChange)

		val user = THubManager.user!!
		// A null or blank URL shows the default icon without starting a load.
		if (user.avatarImageUrl.isNullOrBlank()) {
			profileImageView!!.setImageResource(R.drawable.ic_person_24)
		} else {
			// Both caches are skipped, so a new avatar stored under the same URL is fetched again.
			Glide.with(this)
				.load(user.avatarImageUrl)
				.circleCrop()
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.placeholder(R.drawable.ic_person_24)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(object :
					CustomTarget<Drawable>() {
					override fun onResourceReady(
						resource: Drawable,
						transition: com.bumptech.glide.request.transition.Transition<in Drawable>?
					) {
						// Clearing the tint keeps the photo from being coloured like the tinted
						// placeholder icon.
						profileImageView!!.imageTintList = null
						profileImageView!!.setImageDrawable(resource)
					}

					override fun onLoadFailed(errorDrawable: Drawable?) {
						profileImageView!!.setImageResource(R.drawable.ic_person_24)
					}

					override fun onLoadCleared(placeholder: Drawable?) {
					}
				})

		}
		userNameView!!.text = user.fullName

		return rootView
	}

	/**
	 * Every status other than RUNNING, including failures, hides the spinner.
	 */
	private val onNetworkStateChange = Observer<NetworkState.Status> { networkStatus ->
		if (networkStatus === NetworkState.Status.RUNNING) {
			startSpinner()
		} else {
			stopSpinner()
		}
	}

	protected fun startSpinner() {
		waitSpinner!!.visibility = View.VISIBLE
		spinnerDrawable!!.start()
	}

	protected fun stopSpinner() {
		spinnerDrawable!!.stop()
		waitSpinner!!.visibility = View.GONE
	}

	private val onParseErrorChange = Observer<ErrorResult?> { errorResult ->
		if (errorResult != null) {
			diaplayParseError(errorResult.cause, errorResult.message)
		}
	}

	protected fun diaplayParseError(reason: String?, message: String?) {
		// For example, cause "timeout" and message "retry" give "Error: timeout" on one line and
		// "retry" on the next, and null arguments print as "null".
		val errorMessage = String.format("Error: %1\$s\n%2\$s", reason, message)
		// LENGTH_INDEFINITE keeps the snackbar until the OK action, which has an empty body, is
		// tapped to dismiss it.
		Snackbar.make(requireView(), errorMessage, Snackbar.LENGTH_INDEFINITE)
			.setAction(R.string.ok) {
			}.show()
	}

}
