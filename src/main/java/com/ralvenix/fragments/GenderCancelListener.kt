/*
 * Does nothing when clicked; the dialog's own button handling closes the show-me dialog.
 */
package com.ralvenix.fragments

import android.content.DialogInterface

object GenderCancelListener : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {

    }
}
