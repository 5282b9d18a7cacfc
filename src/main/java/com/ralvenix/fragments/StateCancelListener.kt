/*
 * Does nothing when clicked; the dialog's own button handling closes the state dialog.
 */
package com.ralvenix.fragments

import android.content.DialogInterface

object StateCancelListener : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {

    }
}
