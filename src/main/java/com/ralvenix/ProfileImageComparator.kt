/*
 * Orders profile images with no file before those with a file; every element must be a
 * ProfileImag.
 */
package com.ralvenix

import com.ralvenix.objects.LoginRes.Response.ProfileImag

class ProfileImageComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val s1 = (a as ProfileImag).file != null
        val s2 = (b as ProfileImag).file != null
        return compareValues(s1, s2)
    }
}
