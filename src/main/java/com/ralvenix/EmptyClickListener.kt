/*
 * Provides one shared dialog click listener that does nothing when a dialog button is pressed.
 */
package com.ralvenix

import android.content.DialogInterface

internal class EmptyClickListener private constructor() : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {

    }

    companion object {
        val INSTANCE = EmptyClickListener()
    }
}
