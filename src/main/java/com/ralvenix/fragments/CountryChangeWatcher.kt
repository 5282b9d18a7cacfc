/*
 * Runs after each edit of the country field in the location dialog. It enables the positive button
 * only when country, state and city are all filled, then blanks state and city, since both
 * depended on the old country.
 */
package com.ralvenix.fragments

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ralvenix.utils.isEmpty
import com.ralvenix.utils.setText as setTextValue

class CountryChangeWatcher(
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
        // The check runs before the clears below, so it still sees the old state and city values;
        // the state and city watchers re-run it when those fields change.
        buttonSet.isEnabled = (!countryEdit.isEmpty() && !stateEdit.isEmpty() && !cityEdit.isEmpty())
        stateEdit.setTextValue("")
        cityEdit.setTextValue("")
    }
}
