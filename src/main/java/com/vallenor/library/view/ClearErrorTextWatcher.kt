package com.vallenor.library.view

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

/** Clears the error of the text field as soon as its text changes. */
class ClearErrorTextWatcher(private val textInputLayout: TextInputLayout) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        textInputLayout.error = null
    }

    override fun afterTextChanged(s: Editable?) {}
}
