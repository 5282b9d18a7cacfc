/*
 * Being an object, one stateless instance is shared by every dialog that uses it.
 */
package com.ralvenix

import android.content.DialogInterface

/** Dialog click listener that does nothing. */
internal object SilentOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
