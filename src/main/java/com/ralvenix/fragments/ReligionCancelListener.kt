/*
 * Unlike the other cancel listeners, this one is a class and dismisses the dialog explicitly.
 */
package com.ralvenix.fragments

import android.content.DialogInterface

class ReligionCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
