/*
 * Watches one field of a location dialog. After each edit it enables the positive button only when
 * country, state and city all hold text, and then blanks the city field.
 */
package com.ralvenix

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ralvenix.utils.isEmpty
import com.ralvenix.utils.setText as setTextValue

class LocationWatcherClearCity(
    private val alertDialog: AlertDialog,
    private val editCountry: EditText,
    private val editState: EditText,
    private val editCity: EditText
) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
            !(editCountry.isEmpty() || editState.isEmpty() || editCity.isEmpty())
        // The button check runs first, so it uses the city text from before the clear.
        editCity.setTextValue("")
    }
}
