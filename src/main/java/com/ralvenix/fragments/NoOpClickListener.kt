/*
 * Shared dialog button listener with an empty body, so pressing the button only closes the dialog.
 */
package com.ralvenix.fragments

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
  }
}
