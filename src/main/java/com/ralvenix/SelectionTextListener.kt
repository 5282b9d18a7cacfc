/*
 * Shows the selected entry, items[which], in editText and then closes the dialog; an out-of-range
 * which throws.
 */
package com.ralvenix

import android.content.DialogInterface
import android.widget.EditText
import com.ralvenix.utils.setText as setTextValue

internal class SelectionTextListener(
    private val editText: EditText,
    private val items: ArrayList<String>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        editText.setTextValue(items[which])
        dialog.dismiss()
    }
}
