/*
 * Runs the main screen: a bottom navigation bar over a container in which one long-lived Discover
 * fragment is hidden and shown, while every other tab gets a new fragment on each selection. A
 * match arriving as JSON in the launch intent, a later intent or an "its_match" local broadcast
 * opens a dialog whose button finds or creates a private QuickBlox chat with the matched user and
 * starts ChatActivity. A "verified" broadcast pushes the stored QuickBlox user back to the server.
 * Activity and permission results go to fragments looked up by tag, and the
 * "is_main_screen_opened" preference is true only between onResume and onPause.
 */
package com.ralvenix

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.NL4Better.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.ralvenix.fragments.BaseFragment
import com.ralvenix.fragments.DiscoverFragment
import com.ralvenix.fragments.LikesFragment
import com.ralvenix.fragments.MessagesFragment
import com.ralvenix.fragments.ProfileFragment
import com.ralvenix.fragments.SettingsFragment
import com.ralvenix.objects.LoginRes
import com.ralvenix.objects.MatchRes
import com.ralvenix.qbUtils.LoginService
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.loadUrlWithPlaceholder
import com.ralvenix.utils.setPref
import com.ralvenix.utils.setText as setTextValue
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.google.gson.Gson

class MainActivity : BaseActivity() {

    private val fragmentManager = supportFragmentManager
    /**
     * The tab fragment most recently added above Discover, or the one recovered after recreation.
     * It is not cleared when Discover is reselected, so it can point at a fragment that has
     * already been removed.
     */
    private var currentFragment: BaseFragment? = null
    private lateinit var commonReceiver: CommonReceiver
    /**
     * Kept as a single instance that is only hidden and shown. It is replaced when discoverReset
     * is set, or by the tagged instance the fragment manager restores.
     */
    private var discoverFragment: BaseFragment = DiscoverFragment()
    /**
     * When true, the next Discover selection throws away the current Discover fragment, builds a
     * new one and then clears the flag.
     */
    var discoverReset = false
    /**
     * Created lazily by findViewCached. It maps view ids to views found in the content layout.
     */
    private var viewCache: HashMap<Int, View>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The match of the launch intent was shown before the activity was recreated.
        if (savedInstanceState != null) intent.removeExtra("data")

        // CommonReceiver handles both actions. Registering through LocalBroadcastManager limits
        // delivery to broadcasts sent in this process, and onDestroy undoes the registration.
        val intentFilter = IntentFilter().apply {
            addAction("its_match")
            addAction("verified")
        }
        commonReceiver = CommonReceiver()
        LocalBroadcastManager.getInstance(asBaseActivity())
            .registerReceiver(commonReceiver, intentFilter)

        // This runs after the receiver is registered, so a match broadcast sent while initialize
        // is running still reaches the dialog code.
        initialize()
    }

    /**
     * Sets up the tabs, logs into QuickBlox if a QuickBlox user is stored, shows the dialog for a
     * match carried by the launch intent, and finally calls requestAppSettings when fine location
     * is not granted.
     */
    private fun initialize() {

        setupBottomNavigation()

        // With no stored QuickBlox user, the login step is skipped and only a log line is written.
        if (AppUtils.getQbUser(this@MainActivity) != null) {
            LoginService.loginQb(this@MainActivity)
        } else {
            DebugLog.log("QBUser", "null")
        }
        // The extra holds MatchRes JSON. A recreated activity has already removed it in onCreate,
        // so the same match is not shown a second time.
        if (intent != null && intent.hasExtra("data")) {
            val dataJson = intent.getStringExtra("data")
            showMatchDialog(dataJson!!)
        }
        // Only ACCESS_FINE_LOCATION is checked, and nothing here reads the outcome of
        // requestAppSettings.
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!AppUtils.hasPermissions(asBaseActivity(), permissions)) {
            requestAppSettings()
        }
    }

    /**
     * Fills the dialog with the match's first photo and the user's own first photo. The button
     * looks for an existing private chat with the match, opening it if found or creating one if
     * not.
     */
    private fun showMatchDialog(dataJson: String) {

        val dialog = Dialog(this)
        // Back and taps outside the dialog both dismiss it, and that is the only way to close it
        // without starting a chat.
        dialog.setCanceledOnTouchOutside(true)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_match)
        // Sets the window after setContentView, giving the dialog full width and a height that
        // fits its content.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val btnSendMessage = dialog.findViewById<MaterialButton>(R.id.btnSendMessage)
        val imgUserProfile2 = dialog.findViewById<ImageView>(R.id.imgUserProfile2)
        val imgUserProfile = dialog.findViewById<ImageView>(R.id.imgUserProfile)
        val tvMatch = dialog.findViewById<TextView>(R.id.tvMatch)

        // Gson returns null for empty input. In that case the match text and photo are left as
        // laid out.
        val matchRes = Gson().fromJson(dataJson, MatchRes::class.java)
        matchRes?.let {
            tvMatch.setTextValue("You and ${matchRes.firstName} have liked each other.")
            // Only the first image is shown. An empty list leaves the view unchanged.
            if (matchRes.profileImags.isNotEmpty()) {
                imgUserProfile2.loadUrlWithPlaceholder(matchRes.profileImags[0].image)
            }
        }
        // The user's own photo comes from the stored login info, not from the match payload.
        val loginRes = AppUtils.getLoginInfo(this@MainActivity)
        loginRes?.let {
            if (loginRes.response.profileImags.isNotEmpty()) {
                imgUserProfile.loadUrlWithPlaceholder(loginRes.response.profileImags[0].image)
            }
        }
        btnSendMessage.setOnClickListener {

            // The button is disabled before any check so repeated taps cannot start parallel
            // lookups. Nothing here enables it again, even when creating the chat fails.
            btnSendMessage.isEnabled = false

            val qbUsersIds = ArrayList<Int>()
            // The user's own QuickBlox id goes first and the match's id second. For example, own
            // id 101 and quickBloxId "202" give [101, 202].
            qbUsersIds.add(AppUtils.getQbUserId(this@MainActivity))
            // A match without a QuickBlox id stops here, before any network call.
            if (matchRes!!.quickBloxId.isEmpty()) {
                return@setOnClickListener
            }
            qbUsersIds.add(matchRes.quickBloxId.toInt())

            val chatDialog =
                QBChatDialog()
            chatDialog.type = QBDialogType.PRIVATE
            chatDialog.occupantsIds = qbUsersIds
            // Packs four '#'-separated values into the photo field: match id, match first name,
            // own id, own first name. For example, "202#Sam#101#Lee".
            chatDialog.photo =
                "${matchRes.quickBloxId}#${matchRes.firstName}#${AppUtils.getQbUserId(this@MainActivity).toString()}#${loginRes!!.response!!.firstName}"
            DebugLog.log("photo", "${matchRes!!.quickBloxId}#${matchRes.firstName}")
            DebugLog.log("name", loginRes.response!!.firstName)

            // Only the first 100 private dialogs are fetched. A chat with the match outside that
            // page is not found, and a new one is created.
            val filter = QBRequestGetBuilder()
            filter.setLimit(100)
            // Captured by both callbacks. Only the success loop sets it.
            var isExist = false
            QBRestChatService.getChatDialogs(
                QBDialogType.PRIVATE,
                filter
            ).performAsync(object : QBEntityCallback<ArrayList<QBChatDialog>> {
                // A failed lookup still leads to creating the chat. isExist is set only in
                // onSuccess, so here it is still false.
                override fun onError(e: QBResponseException) {
                    DebugLog.log(
                        "getChatDialogs",
                        e.errors.toString()
                    )
                    e.printStackTrace()
                    if (!isExist) {
                        QBRestChatService.createChatDialog(chatDialog)
                            .performAsync(object : QBEntityCallback<QBChatDialog> {
                                override fun onError(e: QBResponseException?) {
                                    DebugLog.log(
                                        "createChatDialog",
                                        "failure"
                                    )
                                }

                                // This chatDialog parameter hides the local one and is the copy
                                // returned by the server. ChatActivity gets it under "dialogId",
                                // and request code 555 sends the result to
                                // DiscoverFragment.handleLikeResult.
                                override fun onSuccess(
                                    chatDialog: QBChatDialog,
                                    bundle: Bundle?
                                ) {
                                    DebugLog.log(
                                        "createChatDialog",
                                        "success"
                                    )
                                    val intent =
                                        Intent(asBaseActivity(), ChatActivity::class.java)
                                    intent.putExtra("senderName", matchRes.firstName)
                                    intent.putExtra("dialogId", chatDialog)
                                    intent.putExtra("isNewDialog", true)
                                    startActivityForResult(intent, 555)
                                    // The match dialog closes only after the new chat screen has
                                    // been started.
                                    dialog.dismiss()
                                }
                            })
                    } else {
                        dialog.dismiss()
                    }
                }

                override fun onSuccess(
                    dialogs: ArrayList<QBChatDialog>,
                    bundle: Bundle?
                ) {
                    // Serialises the whole fetched list only so it can be logged.
                    val json = Gson().toJson(dialogs)
                    DebugLog.log("data", json)
                    if (dialogs.isNotEmpty()) {
                        // The first dialog whose occupants include the match's id is used. The
                        // user's own id is not checked.
                        for (existingDialog in dialogs) {
                            if (existingDialog.occupants.contains(matchRes.quickBloxId.toInt())) {
                                val intent =
                                    Intent(asBaseActivity(), ChatActivity::class.java)
                                intent.putExtra("senderName", matchRes.firstName)
                                intent.putExtra("dialogId", existingDialog)
                                intent.putExtra("isNewDialog", false)
                                startActivityForResult(intent, 555)
                                isExist = true
                                DebugLog.log("isExist", "true")
                                break
                            }
                        }
                    }
                    // When an existing chat was opened, the match dialog is simply dismissed.
                    // Otherwise the chat is created the same way as in the error path.
                    if (!isExist) {
                        QBRestChatService.createChatDialog(chatDialog)
                            .performAsync(object : QBEntityCallback<QBChatDialog> {
                                override fun onError(e: QBResponseException?) {
                                    DebugLog.log(
                                        "createChatDialog",
                                        "failure"
                                    )
                                }

                                override fun onSuccess(
                                    chatDialog: QBChatDialog,
                                    bundle1: Bundle?
                                ) {
                                    DebugLog.log(
                                        "createChatDialog",
                                        "success"
                                    )
                                    val intent =
                                        Intent(asBaseActivity(), ChatActivity::class.java)
                                    intent.putExtra("senderName", matchRes.firstName)
                                    intent.putExtra("dialogId", chatDialog)
                                    intent.putExtra("isNewDialog", true)
                                    startActivityForResult(intent, 555)
                                    dialog.dismiss()
                                }
                            })
                    }else{
                        dialog.dismiss()
                    }
                }
            })
        }
        dialog.show()
    }

    /**
     * Discover is added once with the tag "discover" and is then only hidden or shown. Each other
     * tab removes the previous tab fragment and adds a new one in the same transaction, so at most
     * one tab fragment sits above Discover.
     */
    fun setupBottomNavigation() {
        // Set initial fragment
        val initialTransaction = fragmentManager.beginTransaction()
        // The "discover" tag is how onActivityResult and onRequestPermissionsResult find this
        // fragment later.
        // A recreated activity gets its Discover and tab fragments back from the fragment manager.
        (fragmentManager.findFragmentByTag("discover") as? BaseFragment)?.let { discoverFragment = it }
        // Picks the last restored fragment that is not Discover. On a fresh start the list is
        // empty and the result is null.
        currentFragment = fragmentManager.fragments.lastOrNull { it !== discoverFragment } as? BaseFragment
        // Adding only when it is not already added keeps a restored Discover from being added
        // twice under the same tag.
        if (!discoverFragment.isAdded) initialTransaction.add(R.id.container, discoverFragment, "discover")
        // commit is asynchronous, so Discover is attached only once the manager runs the
        // transaction.
        initialTransaction.commit()

        // Set up bottom nav listener
        findViewCached(R.id.bottomNavigationView)!!.let { it as BottomNavigationView }
            .setOnNavigationItemSelectedListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.discoverfragment -> {
                        // Two transactions run in commit order: the first removes the current tab
                        // fragment and the old Discover, and the second adds the new Discover.
                        // currentFragment must not be null here.
                        if (discoverReset) {
                            // Recreate discoverFragment
                            val removeTrans = fragmentManager.beginTransaction()
                            removeTrans.remove(currentFragment!!)
                            removeTrans.remove(discoverFragment)
                            removeTrans.commit()
                            discoverFragment = DiscoverFragment()

                            val addTrans = fragmentManager.beginTransaction()
                            addTrans.add(R.id.container, discoverFragment, "discover")
                            addTrans.commit()

                            discoverReset = false
                            true
                        } else {
                            // Switch back to existing discoverFragment
                            val transaction = fragmentManager.beginTransaction()
                            // The tab fragment is removed rather than hidden, so coming back to
                            // that tab builds a new instance. Discover was only hidden, so showing
                            // it keeps its state.
                            if (currentFragment != null) transaction.remove(currentFragment!!)
                            transaction.show(discoverFragment)
                            transaction.commit()
                            true
                        }
                    }

                    // A new LikesFragment is created on every selection of this tab.
                    R.id.likesfragment -> {
                        val likesFragment = LikesFragment()
                        val transaction = fragmentManager.beginTransaction()
                        transaction.hide(discoverFragment)
                        if (currentFragment != null) {
                            transaction.remove(currentFragment!!)
                            transaction.add(R.id.container, likesFragment, "likes")
                        } else {
                            // On the first tab switch the fragment is added without a tag.
                            // onActivityResult looks up only the "discover", "settings" and
                            // "profile" tags, so the missing tag has no effect there.
                            transaction.add(R.id.container, likesFragment)
                        }
                        transaction.commit()
                        // Updated straight away even though the commit has not run yet. The next
                        // selection depends on this reference.
                        currentFragment = likesFragment
                        // Returning true lets the navigation bar mark the item as selected.
                        true
                    }

                    R.id.messagesfragment -> {
                        val messagesFragment = MessagesFragment()
                        val transaction = fragmentManager.beginTransaction()
                        transaction.hide(discoverFragment)
                        if (currentFragment != null) {
                            transaction.remove(currentFragment!!)
                            transaction.add(R.id.container, messagesFragment, "messages")
                        } else {
                            // Like the likes tab, the first messages fragment is added without a
                            // tag.
                            transaction.add(R.id.container, messagesFragment)
                        }
                        transaction.commit()
                        currentFragment = messagesFragment
                        true
                    }

                    R.id.profilefragment -> {
                        val profileFragment = ProfileFragment()
                        val transaction = fragmentManager.beginTransaction()
                        transaction.hide(discoverFragment)
                        if (currentFragment != null) {
                            transaction.remove(currentFragment!!)
                            transaction.add(R.id.container, profileFragment, "profile")
                        } else {
                            // Both branches use the "profile" tag, which onActivityResult uses to
                            // refresh this tab after request code 666.
                            transaction.add(R.id.container, profileFragment, "profile")
                        }
                        transaction.commit()
                        currentFragment = profileFragment
                        true
                    }

                    R.id.settingsfragment -> {
                        val settingsFragment = SettingsFragment()
                        val transaction = fragmentManager.beginTransaction()
                        transaction.hide(discoverFragment)
                        if (currentFragment != null) {
                            transaction.remove(currentFragment!!)
                            transaction.add(R.id.container, settingsFragment, "settings")
                        } else {
                            // Both branches use the "settings" tag, which onActivityResult uses to
                            // repopulate this tab after request code 777.
                            transaction.add(R.id.container, settingsFragment, "settings")
                        }
                        transaction.commit()
                        currentFragment = settingsFragment
                        true
                    }

                    else -> false
                }
            }
        (findViewCached(R.id.bottomNavigationView) as BottomNavigationView)
            .setOnNavigationItemReselectedListener(NoOpReselectListener())
    }

    /**
     * An inner class so it can call showMatchDialog and updateQbUser on the activity. Actions are
     * matched ignoring case, and any exception, such as one from a missing "data" extra, is
     * printed rather than crashing the app.
     */
    inner class CommonReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action.equals("its_match", true)){
                    val json = intent.getStringExtra("data")
                    showMatchDialog(json!!)
                }

                if (intent.action.equals("verified", true)){
                    updateQbUser()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a QBUser from the stored id, login and password, sets oldPassword to the app_name
     * string resource, and puts the first profile image URL, or "", into customData. Missing
     * stored info throws inside the try block and is only printed.
     */
    fun updateQbUser(){
        try {
            val loginInfo = AppUtils.getLoginInfo(asBaseActivity())
            val qbUser = AppUtils.getQbUser(asBaseActivity())

            val newUser = QBUser().apply {
                id = qbUser!!.id
                login = qbUser!!.login
                password = qbUser!!.password
                oldPassword =  getString(R.string.app_name)
                customData =
                    if (loginInfo!!.response.profileImags.isEmpty()) "" else loginInfo!!.response.profileImags[0].image
            }

            QBUsers.updateUser(newUser).performAsync(object : QBEntityCallback<QBUser> {
                override fun onError(e: QBResponseException?) {
                    DebugLog.log(
                        "updateUser",
                        "failure"
                    )
                    e!!.printStackTrace()
                }

                override fun onSuccess(updatedUser: QBUser?, bundle: Bundle?) {
                    DebugLog.log(
                        "updateUser",
                        "success"
                    )
                    // On success the server's copy replaces the stored "qb_user_info" JSON. A
                    // failure only logs.
                    this@MainActivity.setPref("qb_user_info",
                        Gson().toJson(updatedUser)
                    )
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends results by request code to fragments found by tag. 555 goes to Discover, 777 to
     * Settings and 666 to Profile, each only on RESULT_OK. If the tagged fragment is not currently
     * added, the result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        DebugLog.log("onActivityResult", "onActivityResult called")
        // Just pass the result manually
        val discoverFragment = supportFragmentManager.findFragmentByTag("discover")
        if (requestCode == 555 && resultCode == RESULT_OK) {
            if (discoverFragment is DiscoverFragment) {
                discoverFragment.handleLikeResult(data)
            }
        }
        val settingsFragment = supportFragmentManager.findFragmentByTag("settings")
        if (requestCode == 777 && resultCode == RESULT_OK) {
            if (settingsFragment is SettingsFragment) {
                settingsFragment.populateSettings()
            }
        }
        val profileFragment = supportFragmentManager.findFragmentByTag("profile")
        // A 666 result comes from EditProfileActivity after a save and redraws the profile tab.
        if (requestCode == 666 && resultCode == RESULT_OK) {
            if (profileFragment is ProfileFragment) {
                profileFragment.fillData()
            }
        }
        // Request code 5 is passed on to Discover whatever the result code is.
        if (requestCode == 5) {
            if (discoverFragment is DiscoverFragment) {
                discoverFragment.onActivityResult(requestCode,resultCode,data)
            }
        }
    }

    /**
     * getIntent is not replaced here, so the launch intent still holds its own extras. Only the
     * new intent's match is shown.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.hasExtra("data")) {
            val dataJson = intent.getStringExtra("data")
            showMatchDialog(dataJson!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is true while resumed. onPause and onDestroy set it back to false.
        this@MainActivity.setPref("is_main_screen_opened",true)
    }

    override fun onDestroy() {
        this@MainActivity.setPref("is_main_screen_opened",false)
        try {
            // The try block also covers the case where commonReceiver was never set because
            // onCreate failed before assigning it.
            LocalBroadcastManager.getInstance(asBaseActivity())
                .unregisterReceiver(commonReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onPause() {
        this@MainActivity.setPref("is_main_screen_opened",false)
        super.onPause()
    }

    /**
     * Permission results are forwarded only to the tagged Discover fragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val discoverFragment = supportFragmentManager.findFragmentByTag("discover")
        if (discoverFragment is DiscoverFragment) {
            discoverFragment.onRequestPermissionsResult(
                requestCode, permissions, grantResults
            )
        }
    }

    /**
     * The first call for an id runs findViewById and stores the view. Later calls return the
     * stored view, which stays valid because the content view is set only once.
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            // HashMap accepts null values, so an id that is not found is stored as null and
            // searched again on every call.
            viewCache!![id] = view
        }
        return view
    }

}
