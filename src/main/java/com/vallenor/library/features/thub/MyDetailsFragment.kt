package com.vallenor.library.features.thub

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.transition.TransitionInflater
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.ServicesArea
import com.vallenor.library.area.UserDetailsArea
import com.vallenor.library.databinding.FragmentUserDetailsBinding
import com.vallenor.library.databinding.FragmentUserDetailsPersonalInfoFieldBinding
import com.vallenor.library.databinding.FragmentUserDetailsPersonalInfoSeparatorBinding
import com.vallenor.library.model.Church
import com.vallenor.library.model.User
import com.vallenor.library.util.DateUtils
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.I18NUtil
import com.vallenor.library.util.listOfNotNullOrBlank
import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

class MyDetailsFragment : AbstractUserDetailsFragment<UserDetailsArea>() {

    private var _binding: FragmentUserDetailsBinding? = null
    private val binding: FragmentUserDetailsBinding
        get() = _binding!!

    private val genders by lazy {
        mutableListOf<String>().apply {
            resources.getTextArray(R.array.activity_thub_my_details_personal_info_gender_options_names).forEach {
                add(it.toString())
            }
        }
    }

    private val genderCodesByName: BiMap<String, String> by lazy {
        HashBiMap.create<String, String>().apply {
            resources.getTextArray(R.array.activity_thub_my_details_personal_info_gender_options_codes).forEachIndexed { i, code ->
                put(genders[i], code.toString())
            }
        }
    }

    private val maritalStatuses by lazy {
        mutableListOf<String>().apply {
            resources.getTextArray(R.array.activity_thub_my_details_personal_info_maritalstatus_options_names).forEach {
                add(it.toString())
            }
        }
    }

    private val maritalStatusCodesByName: BiMap<String, String> by lazy {
        HashBiMap.create<String, String>().apply {
            resources.getTextArray(R.array.activity_thub_my_details_personal_info_maritalstatus_options_codes).forEachIndexed { i, code ->
                put(maritalStatuses[i], code.toString())
            }
        }
    }

    private val countryCodesByName: BiMap<String, String> by lazy(I18NUtil::getIsoCountriesByNamesMap)

    private fun addSeparator() {
        if (binding.personalInfo.personalInfoFields.childCount > 0) {
            val separatorBinding = FragmentUserDetailsPersonalInfoSeparatorBinding.inflate(layoutInflater, binding.personalInfo.personalInfoFields, false)
            binding.personalInfo.personalInfoFields.addView(separatorBinding.root)
        }
    }

    private fun addText(text: String?) {
        if (!text.isNullOrBlank()) {
            val fieldBinding = FragmentUserDetailsPersonalInfoFieldBinding.inflate(layoutInflater, binding.personalInfo.personalInfoFields, false)
            fieldBinding.root.text = text
            binding.personalInfo.personalInfoFields.addView(fieldBinding.root)
        }
    }

    private fun commitUsername(v: View) {
        val firstName = binding.userFirstnameEdit.text.toString()
        val lastName = binding.lastnameEdit.text.toString()
        val userClone = THubManager.user!!.clone().apply {
            this.firstName = firstName
            this.lastName = lastName
        }
        viewModel.updateProfile(userClone)
        v.clearFocus()
        showInfoPanel()
    }

    private fun deleteUserAccountPanel() {
        DeviceUtil.hideSoftKeyboard(owner)
        (owner as ChurchActivity).openDeleteAccountFlowFromStart(null)
    }

    private fun editChurchInfoPanel() {
        setBottomSheetFragment(EditChurchInfoFragment(), binding.churchInfoLabel, binding.churchInfoEditButton)
    }

    private fun editCoreInfoPanel() {
        setBottomSheetFragment(EditCoreInfoFragment(), binding.coreInfoLabel, binding.coreInfoEditButton)
    }

    private fun editPersonalInfoPanel() {
        setBottomSheetFragment(EditPersonalInfoFragment(), binding.personalInfoLabel, binding.personalInfoEditButton)
    }

    private fun editUsername(v: View) {
        val user = THubManager.user!!
        binding.userFirstnameEdit.setText(user.firstName)
        binding.lastnameEdit.setText(user.lastName)
        userNameView!!.visibility = View.INVISIBLE
        binding.userNameEdit.visibility = View.VISIBLE
        DeviceUtil.focusEditText(binding.userFirstnameEdit, owner)
    }

    private fun saveAndClearUsernameEdit() {
        commitUsername(userNameView!!)
    }

    private fun setBottomSheetFragment(f: Fragment, label: View? = null, cancel: View? = null, keepOldContent: Boolean = false) {
        val ft = (owner as ChurchActivity).supportFragmentManager.beginTransaction()

        ChurchActivity.BOTTOM_SHEET_TYPE.USER_PROFILE.animation.setCustomAnimations(ft)

        TransitionInflater.from(mApplication!!.applicationContext).run {
            val transitionFadeIn = inflateTransition(R.transition.fade_in)
            val transitionFadeOut = inflateTransition(R.transition.fade_out)

            enterTransition = transitionFadeIn
            exitTransition = if (keepOldContent) null else transitionFadeOut
            f.enterTransition = transitionFadeIn
            f.exitTransition = transitionFadeOut
        }

        // Header views are shared with the bottom sheet so they animate across the transition
        ft.setCustomAnimations(R.anim.fade_in, if (keepOldContent) 0 else R.anim.fade_out, if (keepOldContent) 0 else R.anim.fade_in, R.anim.fade_out)
                .setReorderingAllowed(true)
                .addSharedElement(profileImageView!!, "profile_image")
                .addSharedElement(userNameView!!, "user_name")
                .addSharedElement(churchNameView!!, "church_name")

        if (label != null) {
            ft.addSharedElement(label, label.transitionName)
        }

        if (cancel != null) {
            ft.addSharedElement(cancel, cancel.transitionName)
        }


        if (keepOldContent) {
            ft.add(R.id.authentication_content, f, "USER_PROFILE")
        } else {
            ft.replace(R.id.authentication_content, f, "USER_PROFILE")
        }

        ft
                .addToBackStack("USER_PROFILE")
                .commit()
    }

    private fun showInfoPanel() {
        DeviceUtil.hideSoftKeyboard(owner)
        userNameView!!.visibility = View.VISIBLE
        binding.userNameEdit.visibility = View.GONE
    }

    override fun notifyChurch(newChurch: Church?) {
        super.notifyChurch(newChurch)

        THubManager.userViewModel.user.observe(viewLifecycleOwner) { updateUser(it) }

        if (newChurch == null) return

        (newChurch.getAreaByType("services") as ServicesArea?)?.let {
            if (newChurch.isDisplayServices && !it.services.isNullOrEmpty()) {
                binding.churchInfoEditButton.visibility = View.VISIBLE
                binding.churchInfoCard.churchInfoServices.visibility = View.VISIBLE

                binding.churchInfoCard.churchInfoServices.text = ServicesArea.getPreferredServiceTitle(getChurch()!!.id)
                return
            }
        }
        binding.churchInfoEditButton.visibility = View.GONE
        binding.churchInfoCard.churchInfoServices.visibility = View.GONE
    }

    override fun onBackPressed(): Boolean {
        return if (binding.userFirstnameEdit.hasFocus() || binding.lastnameEdit.hasFocus()) {
            showInfoPanel()
            true
        } else super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.core_info_edit_button -> editCoreInfoPanel()
            R.id.church_info_edit_button -> editChurchInfoPanel()
            R.id.personal_info_edit_button -> editPersonalInfoPanel()
            R.id.delete_user_account_button -> deleteUserAccountPanel()
            else -> super.onClick(v)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = FragmentUserDetailsBinding.inflate(inflater, container, false).let {
        _binding = it
        binding.toolbar.setNavigationOnClickListener { (owner as ChurchActivity).onBackPressed() }

        binding.coreInfoEditButton.setOnClickListener(this)
        binding.churchInfoEditButton.setOnClickListener(this)
        binding.personalInfoEditButton.setOnClickListener(this)
        binding.deleteUserAccountButton.setOnClickListener(this)

        binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the fragment holds no view references after its view is destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userNameView!!.setOnClickListener(::editUsername)
        binding.lastnameEdit.setOnEditorActionListener { _, _, _ -> saveAndClearUsernameEdit(); true }

        showInfoPanel()
    }

    override fun updateUser(user: User?) {
        super.updateUser(user)

        if (user == null) {
            binding.contentScroll.visibility = View.GONE
            return
        }

        binding.contentScroll.visibility = View.VISIBLE

        binding.coreInfo.coreInfoEmail.text = user.email
        binding.coreInfo.coreInfoPhone.text = user.phoneNumber

        binding.churchInfoCard.churchInfoCampus.text = getChurch()!!.name
        val preferredService = ServicesArea.getPreferedService(getChurch()!!.id)
        if (getChurch()!!.isDisplayServices && !preferredService.isNullOrBlank()) {
            binding.churchInfoCard.churchInfoServices.text = preferredService
            binding.churchInfoCard.churchInfoServices.visibility = View.VISIBLE
        } else
            binding.churchInfoCard.churchInfoServices.visibility = View.GONE

        binding.personalInfo.personalInfoFields.removeAllViews()

        user.dateOfBirth?.let { dob: LocalDate ->
            addText(getString(R.string.activity_thub_my_details_years_old, user.age))
            addText(getString(R.string.activity_thub_my_details_born_on, DateUtils.formatMediumDate(mApplication, Date.from(Instant.from(dob.atStartOfDay(ZoneId.systemDefault()))))))
        }

        user.gender?.let { gender: String ->
            if (!gender.isBlank()) {
                addSeparator()
                addText(genderCodesByName.inverse()[user.gender])
            }
        }

        user.maritalStatus?.let { maritalStatus: String ->
            if (!maritalStatus.isBlank()) {
                addSeparator()
                var text = maritalStatusCodesByName.inverse()[user.maritalStatus]
                user.maritalAniversaryDate?.let { date -> text = getString(R.string.activity_thub_my_details_marital_status_aniversary, text, DateUtils.formatMediumDate(mApplication, Date.from(Instant.from(date.atStartOfDay(ZoneId.systemDefault()))))) }
                addText(text)
            }
        }

        // US states are stored by code and shown by name
        val state = user.addressState?.let { stateCode ->
            if ("US" == user.addressCountryCode)
                I18NUtil.usaStatesNamesByCode[stateCode]
            else stateCode
        }

        val address = listOfNotNullOrBlank(
            user.addressLine1,
            user.addressLine2,
            user.addressCity,
            user.addressPostCode,
            state,
            countryCodesByName.inverse()[user.addressCountryCode]
        ).joinToString("\n")
        if (!address.isBlank()) {
            addSeparator()
            addText(address)
        }

        if (binding.personalInfo.personalInfoFields.childCount == 0) {
            addText(getString(R.string.activity_thub_my_details_no_info))
        }
    }

    companion object {
        private val TAG = MyDetailsFragment::class.java.simpleName
        private const val DEBUG = false

        fun newInstance(args: Bundle?): MyDetailsFragment {
            return MyDetailsFragment().apply {
                this.arguments = args
            }
        }
    }
}
