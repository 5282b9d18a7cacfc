/*
 * Writes the tapped state into the target field and closes the dialog.
 */
package com.ralvenix.fragments

import android.content.DialogInterface
import android.widget.EditText
import com.ralvenix.utils.setText as setTextValue

class StateChoiceListener(
    private val editText: EditText,
    private val list: ArrayList<String>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which indexes the same list the dialog's item array was built from, so positions match.
        editText.setTextValue(list.get(which))
        dialog.dismiss()
    }
}
