/*
 * Stateless singleton whose empty onClick ignores every button click it gets.
 */
package com.ralvenix

import android.content.DialogInterface

internal object SilentYesListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
