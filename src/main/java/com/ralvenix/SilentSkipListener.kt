/*
 * Stateless singleton whose empty onClick ignores every button click it gets.
 */
package com.ralvenix

import android.content.DialogInterface

internal object SilentSkipListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
