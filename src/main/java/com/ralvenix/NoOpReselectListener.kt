/*
 * Because a reselect listener is set, tapping the current tab never reaches the item-selected
 * listener.
 */
package com.ralvenix

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView

// Reselecting the current tab does nothing.
internal class NoOpReselectListener :
    BottomNavigationView.OnNavigationItemReselectedListener {
    override fun onNavigationItemReselected(item: MenuItem) {

    }

}
