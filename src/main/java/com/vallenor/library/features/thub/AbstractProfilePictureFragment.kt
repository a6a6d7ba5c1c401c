/*
 * Shows a round profile picture and a name for the user held by THubManager, and lets the user
 * pick a new picture from the camera or gallery, crop it to a square, and pass the result to a
 * subclass. When attached, the fragment takes the shared UserViewModel. When its view is created,
 * it binds its views and observes the user, picture and error streams. Each user change reloads
 * the avatar URL with Glide and falls back to a tinted placeholder. A tap on the control button
 * opens a source dialog, launches the cropper, and the crop result reaches
 * updateProfilePicture(Uri). The view fields are set only in onViewCreated, so anything that
 * dereferences them with !! needs a created view.
 */
package com.vallenor.library.features.thub

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer

import arrow.core.Either

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.canhub.cropper.CropException
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.databinding.DialogImageSourceSelectBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.User
import com.vallenor.library.viewmodel.UserViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.io.File

abstract class AbstractProfilePictureFragment<A : AbstractArea> : AbstractFragment<A, ChurchActivity>(),
    View.OnClickListener {

    companion object {
        private val TAG = AbstractProfilePictureFragment::class.java.simpleName
        private const val DEBUG = false
    }

    /**
     * These stay null until onViewCreated binds them, and every later use dereferences them with
     * !!, so touching them before the view exists throws.
     */
    protected var profileImageView : ImageView? = null
    protected var profileControlButton : FloatingActionButton? = null
    protected var userNameView : TextView? = null

    /**
     * Filled in onAttach from THubManager; reading viewModel before attach throws on the !!.
     */
    private var _viewModel: UserViewModel? = null
    protected val viewModel get() = _viewModel!!

    private var hasPhoto = false
    private var outputUri: Uri? = null

    /**
     * Kept in a field so one observer instance is registered with the user LiveData.
     */
    private val onUserChange = Observer<User?> { user -> updateUser(user) }

    /**
     * The launcher is registered in a field initializer because the Activity Result API requires
     * registration before the fragment is created; startCropper only launches it later.
     */
    private val customCropImage: ActivityResultLauncher<CropImageContractOptions> = registerForActivityResult(CropImageContract()) {result ->
        if(result.isSuccessful) {
            val uri = result.uriContent
            // Path of the cropped image on disk, used only to rebuild the URI when the result is a
            // content URI.
            val path = result.getUriFilePath(requireContext(), true)
            var fixUri = uri
            // A content URI is replaced by a file URI built from the cropped file path
            if(uri?.scheme?.contains("content") == true) {
                val fixURIBuilder = Uri.Builder()
                fixURIBuilder.scheme("file").appendPath(path.toString())
                fixUri = fixURIBuilder.build()
            }
            // On success the URI goes to the subclass; a success with a null uriContent would
            // throw on the !!.
            updateProfilePicture(fixUri!!)
        } else {
            // A user cancellation shows its own message, and only other errors print a stack trace
            // before the generic error message.
            Snackbar.make(requireView(), if (result.error is CropException.Cancellation) {
                R.string.activity_thub_my_details_picture_taken_cancelled
            } else {
                result.error?.printStackTrace()
                R.string.activity_thub_my_details_picture_taken_error
            }, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * A Bitmap (Left) and a File (Right) render the same way. The Either wrapping the Glide
     * targets is discarded, and a null emission is ignored. Both caches are skipped so a new
     * picture saved under the same file shows instead of a stale copy. The tint of the no-photo
     * placeholder is cleared first, as it would otherwise colour the picture.
     */
    protected val onProfilePictureChange = Observer<Either<Bitmap, File>> { either ->
        either.let {
            profileImageView!!.imageTintList = null
            when(it) {
                is Either.Right -> {
                    Either.Right(Glide.with(this)
                        .load(it.value)
                        .circleCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_person_24)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(profileImageView!!))
                }
                is Either.Left -> {
                    Either.Left(Glide.with(this)
                        .load(it.value)
                        .circleCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_person_24)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(profileImageView!!))
                }
            }
        }
    }

    /**
     * Reads the avatar URL from THubManager.user, not from the user the observer passed in. A null
     * URL turns into true through the elvis and a blank one such as "  " fails isBlank, so both
     * give hasPhoto false and lead straight to showNoPicture.
     */
    private fun updateProfilePicture() {
        val photoUri: String? = THubManager.user?.avatarImageUrl

        hasPhoto = !(photoUri?.isBlank() ?: true)

        if (hasPhoto) {
            Glide.with(this)
                .load(photoUri)
                .circleCrop()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_person_24)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        profileImageView!!.imageTintList = null
                        profileImageView!!.setImageDrawable(resource)
                    }

                    // Left empty, so the last drawable stays in the view when Glide clears the
                    // request.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    // A failed download falls back to the tinted placeholder and the add-photo
                    // button, as a missing URL does.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showNoPicture()
                    }
                })

            return
        }

        showNoPicture()
    }

    /**
     * The chooser dialog appears only when both sources are enabled; otherwise the cropper starts
     * at once with the flags as given. onClick always passes both as true.
     */
    private fun chooseProfileImage(
        currentContext: Context,
        selectorTitle: CharSequence,
        cropperTitle: CharSequence,
        showDocuments: Boolean,
        showCamera: Boolean
    ) {
        if (showCamera && showDocuments) {
            val binding  = DialogImageSourceSelectBinding.inflate(LayoutInflater.from(requireContext()), null, false)
            val dialog = MaterialAlertDialogBuilder(requireActivity())
                .setTitle(selectorTitle)
                .setView(binding.root)
                .show()

            // Each button dismisses the dialog first, then starts the cropper with only its own
            // source enabled.
            binding.cameraButton.setOnClickListener {
                dialog.dismiss()
                startCropper(cropperTitle, true, false)
            }
            binding.documentsButton.setOnClickListener {
                dialog.dismiss()
                startCropper(cropperTitle, false, true)
            }
        } else {
            startCropper(cropperTitle, showCamera, showDocuments)
        }
    }

    /**
     * Asks for an oval crop with a fixed 1:1 aspect ratio and at least 128 by 128 pixels for both
     * the crop window and the result. The output is a JPEG at quality 90, requested at 512 by 512.
     * The result comes back to customCropImage.
     */
    private fun startCropper(cropperTitle: CharSequence, showCamera: Boolean, showDocuments: Boolean) {
        customCropImage.launch(CropImageContractOptions(uri = null, cropImageOptions = CropImageOptions(
            imageSourceIncludeGallery = showDocuments,
            imageSourceIncludeCamera = showCamera,
            cropShape = CropImageView.CropShape.OVAL,
            snapRadius = 3f,
            touchRadius = 48f,
            guidelines = CropImageView.Guidelines.ON,
            scaleType = CropImageView.ScaleType.FIT_CENTER,
            showCropOverlay = true,
            autoZoomEnabled = true,
            multiTouchEnabled = true,
            centerMoveEnabled = true,
            initialCropWindowPaddingRatio = 0.1f,
            fixAspectRatio = true,
            aspectRatioX = 1,
            aspectRatioY = 1,
            borderLineThickness = 3f,
            borderLineColor = Color.argb(0xAA, 0xFF, 0xFF, 0xFF),
            borderCornerThickness = 2f,
            borderCornerOffset = 5f,
            borderCornerLength = 14f,
            borderCornerColor = Color.WHITE,
            guidelinesThickness = 1f,
            guidelinesColor = Color.WHITE,
            backgroundColor = Color.argb(0x77, 0x00, 0x00, 0x00),
            minCropWindowWidth = 128,
            minCropWindowHeight = 128,
            minCropResultWidth = 128,
            minCropResultHeight = 128,
            activityTitle = cropperTitle,
            activityMenuIconColor = 0,
            outputCompressFormat = Bitmap.CompressFormat.JPEG,
            outputCompressQuality = 90,
            outputRequestWidth = 512,
            outputRequestHeight = 512,
            noOutputImage = false,
            initialCropWindowRectangle = null,
            initialRotation = 0,
            allowRotation = true,
            allowFlipping = true,
            allowCounterRotation = false,
            flipHorizontally = false,
            flipVertically = false,
            cropMenuCropButtonTitle = null,
            cropMenuCropButtonIcon = 0
        )))
    }

    /**
     * Receives the cropped image URI, rewritten to the file scheme when the cropper returned a
     * content URI.
     */
    protected abstract fun updateProfilePicture(profileUri: Uri)

    /**
     * onAttach runs before onViewCreated, so the view model is in place by the time the observers
     * are registered.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        _viewModel = THubManager.userViewModel
    }

    /**
     * Only the picture control button is handled. Its listener is set in updateUser, so taps do
     * nothing until the first user emission arrives.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.profile_image_control -> {
                chooseProfileImage(mApplication!!,
                    getString(R.string.activity_thub_my_details_picture_selector_title),
                    getString(R.string.activity_thub_my_details_picture_cropper_title),
                    showDocuments = true, showCamera = true
                )
            }
        }
    }

    /**
     * The views are bound before the observers are registered, because every observer dereferences
     * them with !!. Using viewLifecycleOwner stops delivery once the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        profileImageView = view.findViewById(R.id.profile_image)

        profileControlButton = view.findViewById(R.id.profile_image_control)
        userNameView = view.findViewById(R.id.user_name)

        viewModel.user.observe(viewLifecycleOwner, onUserChange)

        viewModel.profilePicture.observe(viewLifecycleOwner, onProfilePictureChange)

        // A null error is ignored. Any other error shows an indefinite snackbar that stays until
        // it is dismissed or replaced.
        viewModel.error.observe(viewLifecycleOwner) {
            if (it != null) {
                Snackbar.make(
                    view,
                    "${it.cause}: ${it.message}",
                    Snackbar.LENGTH_INDEFINITE
                ).show()
            }
        }
    }

    /**
     * Reloads the picture, enables the control button, then sets the name. A null or blank full
     * name gives a light gray background behind a run of spaces, and a real name gets a
     * transparent background.
     */
    protected open fun updateUser(user: User?) {
        updateProfilePicture()
        profileControlButton!!.setOnClickListener(this)

        var userName = user?.fullName?.takeIf { it.isNotBlank()}
        if(userName == null) {
            userNameView!!.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.lighterGray, null))
            userName = "                 "
        } else {
            userNameView!!.setBackgroundColor(Color.TRANSPARENT)
        }
        userNameView!!.text = userName
    }

    /**
     * Resets hasPhoto and tints the person placeholder. It also turns the control button into an
     * add-photo button, and its tooltip is set only on API 26 and above, where View.tooltipText
     * exists.
     */
    protected open fun showNoPicture() {
        hasPhoto = false
        profileImageView!!.imageTintList = ColorStateList.valueOf(Color.parseColor("#181F36"))
        profileImageView!!.setImageResource(R.drawable.ic_person_24)
        profileControlButton!!.setImageResource(R.drawable.ic_add_a_photo_24)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            profileControlButton!!.tooltipText = getString(R.string.activity_thub_my_details_picture_takephoto)
        }
    }

    /**
     * Loads the image from the URI's path as a local File, so a URI without a path throws on the
     * !!. Success and failure are handled the same way as in updateProfilePicture().
     */
    protected fun showProfilePicture(pictureUri: Uri) {
        Glide.with(this)
            .load(File(pictureUri.path!!))
            .circleCrop()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.drawable.ic_person_24)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    profileImageView!!.imageTintList = null
                    profileImageView!!.setImageDrawable(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    showNoPicture()
                }
            })
    }
}
