/*
 * Three edit screens of the user bottom sheet, each filling its fields in onCreateView and writing
 * them back in commit. The contact and personal screens read THubManager.user, set the edited
 * fields on the object its clone() returns, and hand that object to saveAndClose, which goes back
 * only after a save it saw start. The church screen keeps its choice on the device, republishes
 * the user itself and closes at once. The private helpers turn blank text into null and map
 * spinner positions to codes, with position 0 meaning no value.
 */
package com.vallenor.library.features.thub

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import com.vallenor.library.R
import com.vallenor.library.area.ServicesArea
import com.vallenor.library.model.User
import com.vallenor.library.util.NetworkState
import com.vallenor.library.util.toLocalDate
import com.vallenor.library.viewmodel.UserViewModel
import java.time.LocalDate

/**
 * Saves the edited copy of the user through the user view model (to the People profile), and goes
 * back to my details once it is saved.
 */
private fun AbstractEditUserInfoFragment.saveAndClose(model: UserViewModel, edited: User) {
    // Only a SUCCESS that follows a RUNNING seen by this observer closes the screen. If
    // networkStatus still holds SUCCESS from an earlier save, LiveData delivers it to the new
    // observer at once, and without this flag the screen would close before this save ran.
    var started = false
    model.networkStatus.observe(viewLifecycleOwner) { status ->
        if (status == NetworkState.Status.RUNNING) started = true
        if (started && status == NetworkState.Status.SUCCESS) owner?.userBottomSheetOnBackPressed()
    }
    // The observer is added before updateProfile is called, so it sees the statuses this call
    // produces.
    model.updateProfile(edited)
}

/**
 * Trims first, so a field holding only spaces is saved as null, the same as an empty one, never as
 * "".
 */
private fun EditText.textOrNull(): String? = text.toString().trim().ifEmpty { null }

/** A spinner over the names of an array, with an empty first choice; codes hold the values. */
private fun Spinner.setUp(names: Array<String>, codes: Array<String>, selectedCode: String?) {
    // The empty string at index 0 shifts every name by one, so spinner position i shows names[i -
    // 1] and stands for codes[i - 1].
    adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("") + names)
    // indexOf gives -1 for a null or unknown code, so +1 selects the empty choice; a code at index
    // 2 selects position 3.
    setSelection(codes.indexOf(selectedCode) + 1)
}

/**
 * The inverse of setUp: position 0 gives null, and position 3 gives codes[2].
 */
private fun Spinner.selectedCode(codes: Array<String>): String? = selectedItemPosition.let { if (it > 0) codes[it - 1] else null }

/** Parses a yyyy-mm-dd field: null when empty; the field shows an error when the text is no date. */
private fun EditText.dateOrError(): Result<LocalDate?> {
    // An empty field is a valid missing date, so it succeeds with null.
    val value = textOrNull() ?: return Result.success(null)
    // A text that toLocalDate cannot parse gives a failed Result and also sets the field's error
    // text, so the user sees which field is wrong.
    return runCatching { value.toLocalDate() }.onFailure { error = context.getString(R.string.edit_user_info_bad_date) }
}

/** Edits the contact information: e-mail and phone. */
class EditCoreInfoFragment : AbstractEditUserInfoFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = onCreateView(inflater, container, savedInstanceState, R.layout.fragment_edit_core_info, R.id.edit_cancel)
        // The screen needs a signed-in user; opened without one, the !! throws.
        val user = THubManager.user!!
        view.findViewById<EditText>(R.id.edit_email)!!.setText(user.email)
        view.findViewById<EditText>(R.id.edit_phone)!!.setText(user.phoneNumber)
        view.findViewById<EditText>(R.id.edit_phone_country)!!.setText(user.phoneCountryCode)
        return view
    }

    override fun commit() {
        super.commit()
        val view = requireView()
        // All three fields are written, including the unchanged ones, so a cleared field is saved
        // as null.
        saveAndClose(viewModel!!, THubManager.user!!.clone().apply {
            email = view.findViewById<EditText>(R.id.edit_email)!!.textOrNull()
            phoneNumber = view.findViewById<EditText>(R.id.edit_phone)!!.textOrNull()
            phoneCountryCode = view.findViewById<EditText>(R.id.edit_phone_country)!!.textOrNull()
        })
    }
}

/** Edits the church information: the preferred service among the church's services (kept on the device). */
class EditChurchInfoFragment : AbstractEditUserInfoFragment() {

    /**
     * The service labels are kept from onCreateView so that commit maps the spinner position back
     * through the same list. The list is empty when the church has no services area.
     */
    private var services: List<String> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = onCreateView(inflater, container, savedInstanceState, R.layout.fragment_edit_church_info, R.id.edit_cancel)
        val church = owner!!.church!!
        services = (church.getAreaByType(ServicesArea.AREA_TYPE) as ServicesArea?)?.services.orEmpty().map { ServicesArea.getServiceLabel(it) }
        // The labels serve as both names and codes, so the preferred service is stored as its
        // label. A stored service that is no longer in the list shows the empty choice.
        view.findViewById<Spinner>(R.id.edit_preferred_service)!!.setUp(services.toTypedArray(), services.toTypedArray(), ServicesArea.getPreferedService(church.id))
        return view
    }

    override fun commit() {
        super.commit()
        val church = owner!!.church!!
        // Picking the empty choice stores null as the preferred service.
        ServicesArea.setPreferedService(church.id, requireView().findViewById<Spinner>(R.id.edit_preferred_service)!!.selectedCode(services.toTypedArray()))
        // the user is published again so my details show the new service
        THubManager.userViewModel.setUser(THubManager.user)
        // No network call is made, so the sheet goes back at once instead of waiting for a SUCCESS
        // status.
        owner!!.userBottomSheetOnBackPressed()
    }
}

/** Edits the personal information: birth date, gender, marital status with anniversary, address. */
class EditPersonalInfoFragment : AbstractEditUserInfoFragment() {

    /**
     * Each codes array runs parallel to its names array, so codes[i] is the value of names[i].
     * Both are read lazily, on first use in onCreateView or commit, when resources are available.
     */
    private val genderCodes by lazy { resources.getStringArray(R.array.activity_thub_my_details_personal_info_gender_options_codes) }
    private val maritalCodes by lazy { resources.getStringArray(R.array.activity_thub_my_details_personal_info_maritalstatus_options_codes) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = onCreateView(inflater, container, savedInstanceState, R.layout.fragment_edit_personal_info, R.id.edit_cancel)
        val user = THubManager.user!!
        // LocalDate.toString gives the yyyy-mm-dd form that dateOrError parses back.
        view.findViewById<EditText>(R.id.edit_birth_date)!!.setText(user.dateOfBirth?.toString())
        view.findViewById<Spinner>(R.id.edit_gender)!!.setUp(resources.getStringArray(R.array.activity_thub_my_details_personal_info_gender_options_names), genderCodes, user.gender)
        view.findViewById<Spinner>(R.id.edit_marital_status)!!.setUp(resources.getStringArray(R.array.activity_thub_my_details_personal_info_maritalstatus_options_names), maritalCodes, user.maritalStatus)
        view.findViewById<EditText>(R.id.edit_anniversary)!!.setText(user.maritalAniversaryDate?.toString())
        view.findViewById<EditText>(R.id.edit_address_line1)!!.setText(user.addressLine1)
        view.findViewById<EditText>(R.id.edit_address_line2)!!.setText(user.addressLine2)
        view.findViewById<EditText>(R.id.edit_city)!!.setText(user.addressCity)
        view.findViewById<EditText>(R.id.edit_state)!!.setText(user.addressState)
        view.findViewById<EditText>(R.id.edit_post_code)!!.setText(user.addressPostCode)
        view.findViewById<EditText>(R.id.edit_country)!!.setText(user.addressCountryCode)
        return view
    }

    override fun commit() {
        super.commit()
        val view = requireView()
        // Both dates are parsed before the check below, so a bad birth date and a bad anniversary
        // both show their errors at once.
        val birth = view.findViewById<EditText>(R.id.edit_birth_date)!!.dateOrError()
        val anniversary = view.findViewById<EditText>(R.id.edit_anniversary)!!.dateOrError()
        if (birth.isFailure || anniversary.isFailure) return
        saveAndClose(viewModel!!, THubManager.user!!.clone().apply {
            dateOfBirth = birth.getOrNull()
            gender = view.findViewById<Spinner>(R.id.edit_gender)!!.selectedCode(genderCodes)
            maritalStatus = view.findViewById<Spinner>(R.id.edit_marital_status)!!.selectedCode(maritalCodes)
            maritalAniversaryDate = anniversary.getOrNull()
            addressLine1 = view.findViewById<EditText>(R.id.edit_address_line1)!!.textOrNull()
            addressLine2 = view.findViewById<EditText>(R.id.edit_address_line2)!!.textOrNull()
            addressCity = view.findViewById<EditText>(R.id.edit_city)!!.textOrNull()
            addressState = view.findViewById<EditText>(R.id.edit_state)!!.textOrNull()
            addressPostCode = view.findViewById<EditText>(R.id.edit_post_code)!!.textOrNull()
            // The country code is uppercased, so "gb" is saved as "GB".
            addressCountryCode = view.findViewById<EditText>(R.id.edit_country)!!.textOrNull()?.uppercase()
        })
    }
}
