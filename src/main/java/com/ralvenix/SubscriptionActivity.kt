/*
 * Shows two subscription plan pages in a swipeable pager with matching tabs, and waits for a
 * purchase to finish. onCreate sets up the adapter, the tab strip, the start page and the back
 * button. It then registers for the local "purchase_completed" broadcast before starting billing
 * setup. onDestroy removes that registration and releases billingProcessor. Results coming back
 * through onActivityResult go to billingProcessor first and reach the base class only when it does
 * not claim them.
 */
package com.ralvenix

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.NL4Better.R
import com.google.android.material.tabs.TabLayout
import com.ralvenix.fragments.SubscriptionFragment

/**
 * The basic and plus plans, one SubscriptionFragment each; "pos" 1 opens on the plus plans. A
 * completed purchase closes the screen with RESULT_OK.
 */
class SubscriptionActivity : BaseActivity() {

    /**
     * Any "purchase_completed" broadcast, from whichever page sent it, ends the screen with
     * RESULT_OK for the caller; the intent's extras are not read.
     */
    private val purchaseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        val pager = findViewCached(ViewIdResources.pager) as ViewPager
        pager.adapter = PlansAdapter(supportFragmentManager)
        (findViewCached(ViewIdResources.tabLayout) as TabLayout).setupWithViewPager(pager)
        // A missing "pos" falls back to 0, the basic page.
        pager.currentItem = intent.getIntExtra("pos", 0)
        findViewCached(ViewIdResources.imgBack)?.setOnClickListener { onBackPressed() }
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver, IntentFilter("purchase_completed"))
        startBillingSetup()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver)
        billingProcessor?.release()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null billingProcessor makes this expression null, which is not true, so the result
        // then goes to the base class.
        if (billingProcessor?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private class PlansAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val titles = arrayOf("Basic", "Plus")

        override fun getCount(): Int = titles.size

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        /**
         * Page 0 maps to plan type 1 and page 1 to plan type 2, so the fragment's plan number is
         * the page index plus one.
         */
        override fun getItem(position: Int): Fragment = SubscriptionFragment.newInstance(if (position == 0) 1 else 2)
    }
}
