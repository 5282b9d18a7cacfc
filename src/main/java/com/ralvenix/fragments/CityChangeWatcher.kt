/*
 * Keeps the location dialog's positive button in step with its three fields. After any edit of the
 * city field, the button is enabled only when none of the country, state or city fields reports
 * isEmpty.
 */
package com.ralvenix.fragments

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ralvenix.utils.isEmpty

class CityChangeWatcher(
    private val dialog: AlertDialog,
    private val countryEdit: EditText,
    private val stateEdit: EditText,
    private val cityEdit: EditText
) : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun afterTextChanged(p0: Editable?) {
        val buttonSet = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Unlike the country and state watchers, this one clears nothing, because no field depends
        // on the city.
        buttonSet.isEnabled = (!countryEdit.isEmpty() && !stateEdit.isEmpty() && !cityEdit.isEmpty())
    }
}
