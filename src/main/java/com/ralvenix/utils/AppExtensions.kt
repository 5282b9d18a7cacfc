/*
 * Small Kotlin extension helpers shared by the screens and the tests. They cover typed reads and
 * writes of the default SharedPreferences, visibility toggles, trimmed-text checks on input
 * fields, image loading with a placeholder, and activity starts that always apply a fade
 * transition. All the preference helpers use the same default preferences file, so a key written
 * by setPref is read back by the matching get function.
 */
package com.ralvenix.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.NL4Better.R
import com.ralvenix.MyApplication

fun Context.removePref(pref: String) {
    // apply() writes the removal to disk asynchronously, but reads through the same preferences
    // object see it at once.
    PreferenceManager.getDefaultSharedPreferences(this).edit().remove(pref).apply()
}

fun Context.getIntPref(pref: String, defaultValue: Int): Int {
    return PreferenceManager.getDefaultSharedPreferences(this).getInt(pref, defaultValue)
}

@JvmOverloads
fun Context.getStringPref(pref: String, value: String = ""): String {
    // The default is non-null, so a missing key returns it and the !! cannot fail for that case.
    return PreferenceManager.getDefaultSharedPreferences(this).getString(pref, value)!!
}

fun Context.getBooleanPref(pref: String, defaultValue: Boolean): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(pref, defaultValue)
}

fun EditText.getTextString(): String {
    // Trims leading and trailing whitespace, so "  a  " yields "a" and a blank field yields "".
    return text.toString().trim()
}

fun View.gone() {
    this.visibility = View.GONE
}

fun TextView.isEmpty(): Boolean {
    return text.toString().trim().isEmpty()
}

fun EditText.isSame(editText: EditText): Boolean {
    // Both sides are trimmed before comparing, so "pass " and "pass" count as the same.
    return text.toString().trim() == editText.getTextString()
}

fun View.isVisible(): Boolean {
    return this.visibility == View.VISIBLE
}

@JvmOverloads
fun ImageView.loadUrlWithPlaceholder(url: String?, placeholder: Int = R.mipmap.person_placeholder) {
    // The placeholder is set first, so it stays when url is null or empty, or when imageLoader is
    // null.
    setImageResource(placeholder)
    if (!url.isNullOrEmpty()) {
        MyApplication.imageLoader?.displayImage(url, this)
    }
}

fun Activity.setPendingTransition() {
    // Called right after starting the activity, so the fade replaces the default transition.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
}

fun Context.setPref(pref: String, value: Any) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
        // Values that are not String, Int, Long or Boolean match no branch, so nothing is written
        // for them. apply() writes asynchronously.
        when (value) {
            is String? -> putString(pref, value)
            is Int -> putInt(pref, value)
            is Long -> putLong(pref, value)
            is Boolean -> putBoolean(pref, value)
        }
    }.apply()
}

fun TextView.setText(text: String?) {
    // Null is shown as the literal text "NULL", not as blank.
    this.text = text ?: "NULL"
}

fun EditText.showError(err: String) {
    error = err
    requestFocus()
}

fun Context.showToast(message: String?) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Activity.startNewActivity(intent: Intent) {
    startActivity(intent)
    setPendingTransition()
}

fun Activity.startNewActivityForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    setPendingTransition()
}

fun View.visible() {
    visibility = View.VISIBLE
}
