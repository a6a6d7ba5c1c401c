package com.vallenor.library.features.thub.identity

import android.view.View
import androidx.annotation.StringRes
import com.bumptech.glide.Glide
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.databinding.IncludeWaitSpinnerWithLogoBinding
import com.vallenor.library.model.Church

/**
 * The wait panel of a screen: the church logo inside a spinning wheel in the church's theme colour,
 * with a title below. Hidden until [start], hidden again by [stop].
 */
class LogoSpinningWheel @JvmOverloads constructor(
    private val activity: LibAbstractActivity<LibApplication>,
    private val binding: IncludeWaitSpinnerWithLogoBinding,
    @StringRes title: Int = R.string.activity_user_signin_loading_spinner_message
) {
    private var church: Church? = null

    init {
        binding.waitSpinnerTitle.setText(title)
        binding.root.visibility = View.GONE
    }

    /**
     * Shows the logo of the church (nothing when it has none) and themes the wheel with its colour.
     */
    fun setChurch(church: Church?) {
        this.church = church
        if (church == null) {
            return
        }
        activity.themeHelper.setProgressBarTheme(binding.progressBar)
        val logoURL = church.logoURL
        if (logoURL.isNullOrBlank()) {
            binding.waitSpinnerLogo.visibility = View.GONE
        } else {
            binding.waitSpinnerLogo.visibility = View.VISIBLE
            Glide.with(activity).load(logoURL).into(binding.waitSpinnerLogo)
        }
    }

    fun setTitle(@StringRes title: Int) {
        binding.waitSpinnerTitle.setText(title)
    }

    fun start() {
        binding.root.visibility = View.VISIBLE
    }

    fun stop() {
        binding.root.visibility = View.GONE
    }
}
