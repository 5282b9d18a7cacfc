/*
 * Provides shared behaviour for the app's screens: a local "finish_activity" broadcast that closes
 * every live screen, snackbar and loader helpers, a view lookup cache, QuickBlox chat relogin on
 * resume and sign-out, Google Play subscription checks, and form POST requests to the app's
 * server. Server settings flow from requestAppSettings into SettingsResponseHandler, which loads
 * QuickBlox users and either starts billing or marks the user subscribed. Billing starts with
 * startBillingSetup. Once it is initialized, checkActiveSubscription picks the first owned plan,
 * writes the is_subscribed and is_plus preferences and reports the plan through activatePackage,
 * or calls requestSubscriptionReset when no plan is owned. Logout and account deletion clear local
 * state, remove this device's push subscription, sign out of chat and return to
 * ChooseLoginActivity.
 */
package com.ralvenix

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.NL4Better.R
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.Snackbar.make
import com.google.gson.Gson
import com.ralvenix.objects.LoginRes
import com.ralvenix.objects.Res
import com.ralvenix.objects.SettingsRes
import com.ralvenix.qbUtils.LoginService
import com.ralvenix.qbUtils.QbChatHelper
import com.ralvenix.qbUtils.QbUserHelper
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.LoadingDialogThread
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.setPendingTransition
import com.ralvenix.utils.setPref
import com.ralvenix.utils.showToast
import com.ralvenix.utils.startNewActivity
import com.ralvenix.utils.visible
import com.quickblox.chat.QBChatService
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.GenericQueryRule
import com.quickblox.core.request.QBPagedRequestBuilder
import com.quickblox.messages.QBPushNotifications
import com.quickblox.messages.model.QBSubscription
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import java.util.Calendar

/**
 * This is the base class for activities in the Application that provides with all
 * common methods and variables which is shared across the application
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Created in onCreate and unregistered in onDestroy; it reacts only to the local
     * finish_activity action.
     */
    private var commonReceiver: CommonReceiver? = null
    /**
     * pageLimit, orderKey and sortValue make up the loadQbUsers request: users are sorted by
     * updated_at, newest first, with 100 per page.
     */
    private val pageLimit = 100
    private val orderKey = "order"
    private val sortValue = "desc date updated_at"

    /** LoadingDialog Object */
    private var loadingDialog: LoadingDialogThread? = null

    /** Public key used in billing implementation */
    private val publicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY"

    /**
     * Null until startBillingSetup runs, and only this class assigns it; onActivityResult and
     * checkActiveSubscription read it.
     */
    var billingProcessor: BillingProcessor? = null
        private set
    /**
     * Created lazily by findViewCached. It maps a view id to the view found for it and keeps
     * entries for the activity's lifetime, with no eviction.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is added to the window, so this
        // runs first, ahead of super.onCreate and any setContentView in subclasses.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // Every BaseActivity registers its own receiver, so one finish_activity broadcast finishes
        // all live instances; the logout and delete dialogs depend on this.
        val intentFilter = IntentFilter()
        intentFilter.addAction("finish_activity")
        commonReceiver = CommonReceiver()
        asBaseActivity().let {
            LocalBroadcastManager.getInstance(it).registerReceiver(commonReceiver!!, intentFilter)
        }
    }

    /**
     * Disconnects Application from Quickblox backend network
     */
    fun signOutQbChat() {
        // The logout result goes to ChatSignOutCallback, which continues with the QBUsers
        // sign-out.
        QBChatService.getInstance().logout(ChatSignOutCallback())
    }

    /**
     * Called when regular re-login is complete
     */
    open fun onReloginComplete() {

    }

    override fun onBackPressed() {
        super.onBackPressed()
        setPendingTransition()
    }

    /** Treats a long press of the menu key as handled */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // super runs first for every key, so default key handling is never skipped.
        val handled = super.onKeyDown(keyCode, event)
        // Kotlin binds && before ||, so a long-pressed menu key returns true whatever super
        // decided, and every other key returns super's result. For example, a short menu press
        // that super ignored returns false.
        return keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress || handled
    }

    override fun onDestroy() {
        // commonReceiver!! or unregisterReceiver can throw; the exception is printed and
        // super.onDestroy still runs.
        try {
            asBaseActivity().let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(commonReceiver!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
        setPendingTransition()
    }

    /**
     * Called when activity is resumed to perform on Resume operations, here the
     * basic on Resume operation which is common across the application will be
     * performed.
     */
    override fun onResume() {
        super.onResume()

        // A relogin happens only when a user id is stored, the chat service is not logged in, and
        // this screen is a MainActivity, ChatActivity or ProfileDetailActivity; every other case
        // only logs.
        try {
            asBaseActivity().let {
                if (AppUtils.hasUserId(it)) {
                    val chatService = QBChatService.getInstance()
                    if (!chatService.isLoggedIn) {
                        asBaseActivity().let {
                            if (it is MainActivity || it is ChatActivity || it is ProfileDetailActivity) {
                                DebugLog.log("BaseActivity", "Resuming with Relogin")
                                // The REST sign-in with the stored user comes first. Only its
                                // success leads to reloginToChat, so a sign-in error logs and
                                // onReloginComplete is never called in that case.
                                QBUsers.signIn(AppUtils.getQbUser(it))
                                    .performAsync(object : QBEntityCallback<QBUser> {
                                        override fun onError(e: QBResponseException?) {
                                            DebugLog.log("BaseActivity", "${e?.message}")
                                        }

                                        override fun onSuccess(qbUser: QBUser, bundle: Bundle?) {
                                            DebugLog.log("BaseActivity", "Relogin Successful")
                                            reloginToChat()
                                        }
                                    })
                            } else {
                                DebugLog.log("BaseActivity", "Resuming without Relogin to Chat")
                            }
                        }
                    } else {
                        DebugLog.log("BaseActivity", "Resuming without Relogin to Chat")
                    }
                } else {
                    DebugLog.log("BaseActivity", "Resuming without Relogin to Chat")
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Converts current activity instance to BaseActivity object */
    fun asBaseActivity(): BaseActivity = this

    /**
     * This method displays an error snackbar on the screen.
     *
     * @param snackBarLayout        : the base view to show the snackbar
     * @param errorResource         : the resource id of the error message
     * @param errorMsgFromResponse  : the error message from server response
     * @param actionResource        : the resource id of the action
     * @param listener              : the object of [OnClickListener]
     * @return the shown [Snackbar] with both [errorResource] and [errorMsgFromResponse] merged
     */
    private fun showErrorSnackbar(
        snackBarLayout: View, errorResource: Int,
        errorMsgFromResponse: String?, actionResource: Int,
        listener: View.OnClickListener?
    ): Snackbar {

        var errorMessage: String

        val errorString = getString(errorResource)

        // Joins the resource text and the server message as "text: message". For example, "Error"
        // and "timeout" give "Error: timeout", and a null message is printed as "null".
        errorMessage = String.format("%s: %s", errorString, errorMsgFromResponse)

        return showSnackbar(snackBarLayout, errorMessage, actionResource, listener)
    }

    /**
     * This method when called, Shows an custom snackbar with assigned action
     *
     * @param snackBarLayout    : the base view to show the snackbar
     * @param textToShow        : the text to be displayed on snackbar
     * @param action            : the resource id of the action
     * @param listener          : the object of [OnClickListener]
     * @return  the object of a [Snackbar]
     */
    @SuppressLint("ResourceAsColor")
    private fun showSnackbar(
        snackBarLayout: View, textToShow: String,
        action: Int, listener: View.OnClickListener?
    ): Snackbar {

        val text = textToShow

        // Leading characters whose code is at or below the space character, meaning spaces and
        // control characters, are skipped before the message text is cut out.
        var startIndex = 0
        var endIndex = text.length - 1
        var startFound = false
        while (startIndex <= endIndex) {
            val index = if (startFound) endIndex else startIndex
            val spaceFound = text[index].toInt() <= ' '.toInt()

            if (!startFound) {
                if (!spaceFound) {
                    startFound = true
                } else {
                    startIndex++
                }
            } else {
                if (spaceFound) {
                    break
                } else {
                    endIndex--
                }
            }
        }
        val snackbarMessage = text.subSequence(startIndex, endIndex + 1).toString()

        // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed or replaced by
        // another snackbar.
        val ourSnackbar = make(snackBarLayout, snackbarMessage, Snackbar.LENGTH_INDEFINITE)

        // The action and both colours are applied only when a listener is given. Without a
        // listener, action is ignored and the snackbar keeps its default colours.
        listener?.let {
            ourSnackbar.setAction(action, listener)

            // The action text uses color_blue_qb and the message text uses color_light_blue_qb,
            // both resolved through this activity.
            val color = ContextCompat.getColor(asBaseActivity(), R.color.color_blue_qb)
            ourSnackbar.setActionTextColor(color)

            val color2 = ContextCompat.getColor(asBaseActivity(), R.color.color_light_blue_qb)
            ourSnackbar.setTextColor(color2)
        }

        ourSnackbar.show()
        return ourSnackbar
    }

    /**
     * replaces a [Fragment] object in the layout
     *
     * @param fm                :   the object of [FragmentManager]
     * @param layoutId          :   the layout id to be replaced
     * @param newFragment       :   the new [Fragment] object
     * @param tagOfFragment     :   the tag of the fragment
     */
    fun replaceFragment(
        fm: FragmentManager, layoutId: Int, newFragment: Fragment,
        tagOfFragment: String
    ) {
        // commit() schedules the transaction instead of running it at once, and it throws if the
        // activity's state has already been saved.
        val transaction = fm.beginTransaction()
        transaction.replace(layoutId, newFragment, tagOfFragment)
        transaction.commit()
    }

    /** Returns true when the given [permission] is not granted */
    protected fun isPermissionDenied(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
    }

    /** Returns true when any of the given [permissions] is not granted */
    protected fun isAnyPermissionDenied(permissions: Array<String>): Boolean {
        // Stops at the first denied permission; an empty array returns false.
        for (permission in permissions) {
            if (isPermissionDenied(permission)) {
                return true
            }
        }
        return false
    }

    /**
     * This method shows a custom loader on the screen
     */
    fun showLoader() {
        try {
            // A loader that is already visible is kept, so repeated calls show only one dialog.
            // Otherwise a new LoadingDialogThread replaces any earlier, hidden one.
            if (loadingDialog != null) {
                if (loadingDialog!!.isDialogShowing()) {
                    return
                }
            }

            loadingDialog = LoadingDialogThread(asBaseActivity())
            loadingDialog!!.showDialog()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This method dismisses an active loader if it is currently being displayed
     */
    fun dismissLoader() {
        try {
            // Does nothing when no loader was ever created or the loader is already hidden;
            // exceptions are printed, not thrown.
            if (loadingDialog != null) {
                if (loadingDialog!!.isDialogShowing()) {
                    loadingDialog!!.dismissDialog()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** A broadcast receiver class that can handle common task across the application */
    inner class CommonReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            try {
                // The action is compared without regard to case. A match finishes the outer
                // activity, which is why the receiver is an inner class.
                if (intent.action.equals("finish_activity", ignoreCase = true)) {
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * When called this method builds a error snackbar, it can work with differe kind
     * of objects.
     */
    fun buildErrorSnackbar(
        rootView: View, snackBarMsgResource: Int, exception: Exception?,
        actionResource: Int, listener: View.OnClickListener?
    ): Snackbar {
        val connectionError = getString(R.string.error_connection)
        val timeOutError = getString(R.string.error_response_timeout)
        val noServerError = getString(R.string.no_server_connection)
        // A null exception or a null message becomes an empty string.
        val errorMessage: String = exception?.message ?: ""
        // The message is matched against localized strings: a message equal to error_connection,
        // or one containing error_response_timeout, counts as a connection failure.
        val connectionTimedout = connectionError == errorMessage
                || errorMessage.contains(timeOutError)
        // choose appropriate snack bar
        var snackbar: Snackbar?

        snackbar = if (!connectionTimedout) {
            // With resource 0 the raw exception message is shown, which is empty when there is
            // none. Any other resource id shows that string, and the exception text is dropped.
            if (snackBarMsgResource == 0) {
                showSnackbar(rootView, errorMessage, actionResource, listener)
            } else {
                if (snackBarMsgResource != 0) {
                    showSnackbar(rootView, getString(snackBarMsgResource), actionResource, listener)
                } else {
                    showErrorSnackbar(
                        rootView, snackBarMsgResource,
                        if (errorMessage == "") noServerError else errorMessage,
                        actionResource, listener
                    )
                }
            }
        } else {
            // Connection failures ignore snackBarMsgResource and always show no_server_connection.
            showSnackbar(rootView, noServerError, actionResource, listener)
        }
        // Every branch assigns a shown Snackbar returned by showSnackbar, so the !! has a value
        // here.
        return snackbar!!
    }

    /**
     * Inflates an error snackbar on the current activity's window.
     *
     * @param snackBarMsgResource   : the resource id of the snackbar message
     * @param exception             : the exception class thrown in case of error
     * @param listener              : the object of the [OnClickListener] listener
     */
    protected fun showRetrySnackbar(
        snackBarMsgResource: Int,
        exception: Exception?,
        listener: View.OnClickListener?
    ) {
        // android.R.id.content is the parent of the activity's layout, so the snackbar attaches to
        // whatever content the subclass set.
        val rootView = window.decorView.findViewById<View>(android.R.id.content)

        // When the content view is missing, nothing is shown; otherwise the action label is always
        // R.string.dlg_retry.
        rootView?.let {
            buildErrorSnackbar(it, snackBarMsgResource, exception, R.string.dlg_retry, listener)
        }
    }

    /**
     * Shows an error snackbar displaying [errorMsgFromResponse]
     */
    fun showErrorSnackbarFromApp(
        snackBarLayout: View, errorResource: Int,
        errorMsgFromResponse: String, actionResource: Int,
        listener: View.OnClickListener
    ): Snackbar {

        var errorMessage: String

        // The label is read through MyApplication rather than this activity, then formatted as
        // "label: message" in the same way as showErrorSnackbar.
        val errorString = MyApplication.getInstance().getString(errorResource)

        errorMessage = String.format("%s: %s", errorString, errorMsgFromResponse)

        // showSnackbarMessage sets no custom colours, unlike showSnackbar.
        return showSnackbarMessage(snackBarLayout, errorMessage, actionResource, listener)
    }

    /**
     * Show a Snackbar with a String.
     */
    fun showSnackbarMessage(
        snackBarLayout: View, textToShow: String,
        action: Int, listener: View.OnClickListener?
    ): Snackbar {

        val text = textToShow

        // Uses the same skip of leading characters as showSnackbar.
        var startIndex = 0
        var endIndex = text.length - 1
        var startFound = false
        while (startIndex <= endIndex) {
            val index = if (startFound) endIndex else startIndex
            val spaceFound = text[index].toInt() <= ' '.toInt()

            if (!startFound) {
                if (!spaceFound) {
                    startFound = true
                } else {
                    startIndex++
                }
            } else {
                if (spaceFound) {
                    break
                } else {
                    endIndex--
                }
            }
        }
        val snackbarMessage = text.subSequence(startIndex, endIndex + 1).toString()

        val ourSnackbar = make(snackBarLayout, snackbarMessage, Snackbar.LENGTH_INDEFINITE)

        // The action is added only when a listener exists; the snackbar stays indefinite either
        // way.
        listener?.let {
            ourSnackbar.setAction(action, listener)
        }

        ourSnackbar.show()
        return ourSnackbar
    }

    /**
     * Sets a [View] back button visibility as [View.VISIBLE] and
     * sets it a click listener which calls back press event of android device
     */
    fun setupBackButton() {
        // The !! throws if the layout has no ViewIdResources.imgBack view, so call this only on
        // screens that include one.
        findViewCached(ViewIdResources.imgBack)!!.visible()

        // A click runs onBackPressed, so the back button follows the same path, including
        // setPendingTransition, as the device back key.
        findViewCached(ViewIdResources.imgBack)!!.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Changes the value of [TextView] title as the provided [title]
     */
    fun setTitleText(title: String) {
        try {
            // A missing view is skipped silently. A view that is not a TextView throws
            // ClassCastException, which is caught and printed.
            findViewCached(ViewIdResources.tvTitleText)?.let { tvTitle ->
                (tvTitle as TextView).text = title
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This method is similar to the [findViewById] method which finds a [View] from
     * the current Activity Layout. This method uses the HashMap to cache all already
     * inflated views on the screen, uses this caching when a view is found again by
     * the same resource id.
     */
    open fun findViewCached(resId: Int): View? {
        // The map is created on first use.
        if (viewCache == null) viewCache = HashMap()

        var view = viewCache!![resId]

        // A null entry triggers a fresh findViewById, so a view that was absent earlier is found
        // once it exists. A view that was found is returned from the map afterwards, even if the
        // layout is later replaced.
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }

        return view
    }

    /**
     * Starts the billing setup task, which helps in integrating the client side
     * application with the google play billing
     */
    fun startBillingSetup() {

        // Each call builds a new BillingProcessor with the handler below. initialize() at the end
        // starts the connection, and the result arrives later in onBillingInitialized or
        // onBillingError.
        billingProcessor = BillingProcessor(
            asBaseActivity(),
            publicKey,
            object : BillingProcessor.IBillingHandler {
                override fun onBillingInitialized() {
                    DebugLog.log("purchase", "onBillingInitialized")

                    // Owned purchases are loaded from Google before checkActiveSubscription runs,
                    // so isSubscribed works from fresh data.
                    billingProcessor!!.loadOwnedPurchasesFromGoogle()

                    checkActiveSubscription()

                    // Each of the six product listings is serialized with Gson and saved under its
                    // product id as the preference key; a missing listing is saved as the JSON
                    // text null.
                    val single = billingProcessor!!.getSubscriptionListingDetails("basic_1_month")
                    val text =
                        Gson().toJson(
                            single
                        )
                    AppUtils.savePreference(asBaseActivity(), "basic_1_month", text)
                    DebugLog.log("subscription", text)

                    val s3 =
                        billingProcessor!!.getSubscriptionListingDetails("basic_3_month")
                    val text2 =
                        Gson().toJson(
                            s3
                        )
                    AppUtils.savePreference(asBaseActivity(), "basic_3_month", text2)

                    val s6 =
                        billingProcessor!!.getSubscriptionListingDetails("basic_6_month")
                    val text3 =
                        Gson().toJson(
                            s6
                        )
                    AppUtils.savePreference(asBaseActivity(), "basic_6_month", text3)

                    val s1 = billingProcessor!!.getSubscriptionListingDetails("plus_1_month")
                    val text4 =
                        Gson().toJson(
                            s1
                        )
                    AppUtils.savePreference(asBaseActivity(), "plus_1_month", text4)

                    val s3p = billingProcessor!!.getSubscriptionListingDetails("plus_3_month")
                    val text5 =
                        Gson().toJson(
                            s3p
                        )
                    AppUtils.savePreference(asBaseActivity(), "plus_3_month", text5)

                    val s6p = billingProcessor!!.getSubscriptionListingDetails("plus_6_month")
                    val text6 =
                        Gson().toJson(
                            s6p
                        )
                    AppUtils.savePreference(asBaseActivity(), "plus_6_month", text6)
                }

                override fun onProductPurchased(productId: String, details: TransactionDetails?) {
                    DebugLog.log("purchase", "purchase onProductPurchased")
                    // A new purchase and a restored history both rerun checkActiveSubscription, so
                    // the preferences and the server report follow the latest ownership.
                    checkActiveSubscription()
                }

                override fun onPurchaseHistoryRestored() {
                    DebugLog.log("Purchase", "onPurchaseHistoryRestored")
                    checkActiveSubscription()
                }

                override fun onBillingError(errorCode: Int, error: Throwable?) {
                    // A billing error only logs, and the subscription preferences keep their last
                    // values.
                    DebugLog.log("purchase", "onBillingError")
                }

            })
        billingProcessor!!.initialize()
    }

    /**
     * initializes the user loading operation to the Quickblox backend to show the list of user in
     * different places.
     */
    fun loadQbUsers() {
        // Builds one paged request with the orderKey/sortValue rule and pageLimit users per page.
        val rules = ArrayList<GenericQueryRule>()
        rules.add(GenericQueryRule(orderKey, sortValue))
        val pageBuilder = QBPagedRequestBuilder()
        pageBuilder.setRules(rules)
        pageBuilder.setPerPage(pageLimit)
        AppUtils.loadUsersByRequest(object : QBEntityCallback<ArrayList<QBUser>> {
            override fun onSuccess(result: ArrayList<QBUser>, params: Bundle) {
                val json = Gson().toJson(result)
                DebugLog.log("loadUsers", json)
                QbUserHelper.saveUsers(result, true)
            }

            // On failure a retry snackbar appears; its action calls loadQbUsers again, which
            // builds a fresh request.
            override fun onError(responseException: QBResponseException) {
                showRetrySnackbar(
                    R.string.loading_users_error,
                    responseException, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            loadQbUsers()
                        }
                    })
            }

        }, pageBuilder)
    }

    /**
     * Check if the application is currently subscribed with a google play subscription
     * setup in the server.
     *
     */
    fun checkActiveSubscription() {
        // Plans are tested in the order basic 1, 6 and 3 months, then plus 1, 6 and 3 months, and
        // only the first owned plan is handled.
        try {
            val month: String
            val plan: String

            if (billingProcessor!!.isSubscribed("basic_1_month")) {
                val txDetails = billingProcessor!!.getSubscriptionTransactionDetails("basic_1_month")

                // When an owned plan has no transaction details, the method returns without
                // touching the preferences or calling the server.
                if (txDetails != null) {

                    val cal = Calendar.getInstance()
                    // Starts from the purchase time; the listing's period is then added to get the
                    // expiry date.
                    cal.timeInMillis = txDetails.purchaseInfo.purchaseData.purchaseTime.time

                    val skuDetails = billingProcessor!!.getSubscriptionListingDetails("basic_1_month")
                    val period = skuDetails.subscriptionPeriod
                    DebugLog.log("period", period)

                    // subscriptionPeriod is an ISO 8601 duration. P3M becomes 3M, whose last
                    // letter M selects months, and stripping the non-digits leaves 3, so three
                    // months are added. Units such as W or Y add nothing.
                    val time = skuDetails.subscriptionPeriod.replace("P", "").substring(skuDetails.subscriptionPeriod.replace("P", "").length - 1)
                    if (time.equals("M", ignoreCase = true)) {
                        cal.add(Calendar.MONTH, Regex("[\\D]").replace(skuDetails.subscriptionPeriod.replace("P", ""), "").toInt())
                    }

                    // The expiry date is formatted as dd-MM-yyyy only for the log; nothing stores
                    // it.
                    val date = AppUtils.formatDate(cal.timeInMillis, "dd-MM-yyyy")
                    DebugLog.log("date", date)

                    // is_plus false marks a basic plan. The purchase_completed local broadcast
                    // tells listening screens that the subscription state changed.
                    asBaseActivity().setPref("is_subscribed", true)
                    asBaseActivity().setPref("is_plus", false)
                    LocalBroadcastManager.getInstance(asBaseActivity()).sendBroadcast(Intent("purchase_completed"))
                    // month and plan are the values activatePackage sends; basic_1_month gives
                    // plan basic and month 1.
                    month = "1"
                    plan = "basic"
                } else {
                    return
                }
            } else if (billingProcessor!!.isSubscribed("basic_6_month")) {
                val txDetails = billingProcessor!!.getSubscriptionTransactionDetails("basic_6_month")

                if (txDetails != null) {

                    val cal = Calendar.getInstance()
                    cal.timeInMillis = txDetails.purchaseInfo.purchaseData.purchaseTime.time

                    val skuDetails = billingProcessor!!.getSubscriptionListingDetails("basic_6_month")
                    val period = skuDetails.subscriptionPeriod
                    DebugLog.log("period", period)

                    val time = skuDetails.subscriptionPeriod.replace("P", "").substring(skuDetails.subscriptionPeriod.replace("P", "").length - 1)
                    if (time.equals("M", ignoreCase = true)) {
                        cal.add(Calendar.MONTH, Regex("[\\D]").replace(skuDetails.subscriptionPeriod.replace("P", ""), "").toInt())
                    }

                    val date = AppUtils.formatDate(cal.timeInMillis, "dd-MM-yyyy")
                    DebugLog.log("date", date)

                    asBaseActivity().setPref("is_subscribed", true)
                    asBaseActivity().setPref("is_plus", false)
                    LocalBroadcastManager.getInstance(asBaseActivity())
                        .sendBroadcast(Intent("purchase_completed"))
                    // basic_6_month is tested before basic_3_month, so a user who owns both is
                    // reported with month 6.
                    month = "6"
                    plan = "basic"
                } else {
                    return
                }
            } else if (billingProcessor!!.isSubscribed("basic_3_month")) {
                val txDetails = billingProcessor!!.getSubscriptionTransactionDetails("basic_3_month")

                if (txDetails != null) {

                    val cal = Calendar.getInstance()
                    cal.timeInMillis = txDetails.purchaseInfo.purchaseData.purchaseTime.time

                    val skuDetails = billingProcessor!!.getSubscriptionListingDetails("basic_3_month")
                    val period = skuDetails.subscriptionPeriod
                    DebugLog.log("period", period)

                    val time = skuDetails.subscriptionPeriod.replace("P", "").substring(skuDetails.subscriptionPeriod.replace("P", "").length - 1)
                    if (time.equals("M", ignoreCase = true)) {
                        cal.add(Calendar.MONTH, Regex("[\\D]").replace(skuDetails.subscriptionPeriod.replace("P", ""), "").toInt())
                    }

                    val date = AppUtils.formatDate(cal.timeInMillis, "dd-MM-yyyy")
                    DebugLog.log("date", date)

                    asBaseActivity().setPref("is_subscribed", true)
                    asBaseActivity().setPref("is_plus", false)
                    LocalBroadcastManager.getInstance(asBaseActivity())
                        .sendBroadcast(Intent("purchase_completed"))
                    month = "3"
                    plan = "basic"
                } else {
                    return
                }
            } else if (billingProcessor!!.isSubscribed("plus_1_month")) {
                val txDetails = billingProcessor!!.getSubscriptionTransactionDetails("plus_1_month")

                if (txDetails != null) {

                    val cal = Calendar.getInstance()
                    cal.timeInMillis = txDetails.purchaseInfo.purchaseData.purchaseTime.time

                    val skuDetails = billingProcessor!!.getSubscriptionListingDetails("plus_1_month")
                    val period = skuDetails.subscriptionPeriod
                    DebugLog.log("period", period)

                    val time = skuDetails.subscriptionPeriod.replace("P", "").substring(skuDetails.subscriptionPeriod.replace("P", "").length - 1)
                    if (time.equals("M", ignoreCase = true)) {
                        cal.add(Calendar.MONTH, Regex("[\\D]").replace(skuDetails.subscriptionPeriod.replace("P", ""), "").toInt())
                    }

                    val date = AppUtils.formatDate(cal.timeInMillis, "dd-MM-yyyy")
                    DebugLog.log("date", date)

                    asBaseActivity().setPref("is_subscribed", true)
                    // Plus plans set is_plus to true, which is the only preference difference from
                    // the basic branches.
                    asBaseActivity().setPref("is_plus", true)
                    LocalBroadcastManager.getInstance(asBaseActivity())
                        .sendBroadcast(Intent("purchase_completed"))
                    month = "1"
                    plan = "plus"
                } else {
                    return
                }
            } else if (billingProcessor!!.isSubscribed("plus_6_month")) {
                val txDetails = billingProcessor!!.getSubscriptionTransactionDetails("plus_6_month")

                if (txDetails != null) {

                    val cal = Calendar.getInstance()
                    cal.timeInMillis = txDetails.purchaseInfo.purchaseData.purchaseTime.time

                    val skuDetails = billingProcessor!!.getSubscriptionListingDetails("plus_6_month")
                    val period = skuDetails.subscriptionPeriod
                    DebugLog.log("period", period)

                    val time = skuDetails.subscriptionPeriod.replace("P", "").substring(skuDetails.subscriptionPeriod.replace("P", "").length - 1)
                    if (time.equals("M", ignoreCase = true)) {
                        cal.add(Calendar.MONTH, Regex("[\\D]").replace(skuDetails.subscriptionPeriod.replace("P", ""), "").toInt())
                    }

                    val date = AppUtils.formatDate(cal.timeInMillis, "dd-MM-yyyy")
                    DebugLog.log("date", date)

                    asBaseActivity().setPref("is_subscribed", true)
                    asBaseActivity().setPref("is_plus", true)
                    LocalBroadcastManager.getInstance(asBaseActivity())
                        .sendBroadcast(Intent("purchase_completed"))
                    // plus_6_month is tested before plus_3_month, so owning both reports month 6.
                    month = "6"
                    plan = "plus"
                } else {
                    return
                }
            } else if (billingProcessor!!.isSubscribed("plus_3_month")) {
                val txDetails = billingProcessor!!.getSubscriptionTransactionDetails("plus_3_month")

                if (txDetails != null) {
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = txDetails.purchaseInfo.purchaseData.purchaseTime.time

                    val skuDetails = billingProcessor!!.getSubscriptionListingDetails("plus_3_month")
                    val period = skuDetails.subscriptionPeriod
                    DebugLog.log("period", period)

                    val time = skuDetails.subscriptionPeriod.replace("P", "").substring(skuDetails.subscriptionPeriod.replace("P", "").length - 1)
                    if (time.equals("M", ignoreCase = true)) {
                        cal.add(Calendar.MONTH, Regex("[\\D]").replace(skuDetails.subscriptionPeriod.replace("P", ""), "").toInt())
                    }

                    val date = AppUtils.formatDate(cal.timeInMillis, "dd-MM-yyyy")
                    DebugLog.log("date", date)

                    asBaseActivity().setPref("is_subscribed", true)
                    asBaseActivity().setPref("is_plus", true)
                    LocalBroadcastManager.getInstance(asBaseActivity())
                        .sendBroadcast(Intent("purchase_completed"))
                    month = "3"
                    plan = "plus"
                } else {
                    return
                }
            } else {
                // With no owned plan, the local flag is cleared and the server is asked to remove
                // the subscription.
                asBaseActivity().setPref("is_subscribed", false)
                requestSubscriptionReset()
                return
            }

            // Reached only from a branch that found transaction details; for example, plus_3_month
            // sends activatePackage("plus", "3").
            activatePackage(plan, month)
        } catch (e: Exception) {
            // Any exception in the checks, for example billingProcessor still null or a missing
            // listing, lands here and is treated the same as having no subscription.
            e.printStackTrace()
            asBaseActivity().setPref("is_subscribed", false)
            requestSubscriptionReset()
        }
    }

    /**
     * Initiates a api call to set user subscription to false, so that user is not shown
     * to be having a active subscription when actually not.
     */
    fun requestSubscriptionReset() {
        try {
            // No fields are added beyond those from RequestParams.buildFormBody. The reply goes to
            // ResponseHandler.
            val params = RequestParams.buildFormBody(asBaseActivity())

            val call = RequestHelper.factory
                .createPostRequest(
                    asBaseActivity(), params.build(),
                    ApiUrls.INSTANCE.getRemoveSubscriptionUrl()
                )

            call.enqueue(ResponseHandler(asBaseActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the QuickBlox id of the logged in user to the server.
     */
    fun requestQuickBloxId() {
        try {
            val params = RequestParams.buildFormBody(asBaseActivity())

            // Sends the stored QuickBlox user id, converted with toString, as the quickBloxId form
            // field.
            params.add("quickBloxId", AppUtils.getQbUserId(asBaseActivity()).toString())

            val call = RequestHelper.factory
                .createPostRequest(
                    asBaseActivity(), params.build(),
                    ApiUrls.INSTANCE.getAddQuickBloxIdUrl()
                )

            call.enqueue(QuickBloxIdHandler(asBaseActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This method calls a api with all subscription details, to store the details of the
     * application's active subscription on the server api.
     */
    fun activatePackage(package_: String, month: String) {
        try {
            val params = RequestParams.buildFormBody(asBaseActivity())

            // The field names packeage and packeageValidFor are what the server endpoint receives,
            // so renaming them changes the request.
            params.add("packeage", package_)
            params.add("packeageValidFor", month)

            val call = RequestHelper.factory
                .createPostRequest(
                    asBaseActivity(), params.build(),
                    ApiUrls.INSTANCE.getAddSubscriptionUrl()
                )

            call.enqueue(PackageResponseHandler(asBaseActivity()))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This method is responsible to handle the response of the QuickBlox id update
     * request.
     *
     */
    inner class QuickBloxIdHandler(context: Activity) : ApiCallback(context) {
        override fun onSuccess(response: String) {

            try {
                // An empty body is skipped, and Gson parse errors are caught and printed; a
                // success value of 1 leads to no further work here.
                if (response.length > 0) {
                    val res = Gson().fromJson(response, Res::class.java)

                    if (res.success == 1) {

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Server errors are ignored by this handler.
         */
        override fun onError(response: String) {

        }

        override fun hideProgress() {

        }
    }

    /**
     * This methods handles the subscription update request response from the backend
     *
     */
    inner class ResponseHandler(context: Activity) : ApiCallback(context) {
        override fun onSuccess(response: String) {

            try {
                // Same handling as QuickBloxIdHandler: an empty body is skipped and parse errors
                // are printed.
                if (response.length > 0) {
                    val res = Gson().fromJson(response, Res::class.java)
                    if (res.success == 1) {

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onError(response: String) {

        }

        override fun hideProgress() {

        }
    }

    /**
     * This methods handles the subscription update request response from the backend
     *
     */
    inner class PackageResponseHandler(context: Activity) : ApiCallback(context) {
        override fun onSuccess(response: String) {

            try {
                // Same handling as the other Res handlers; the reply only confirms the
                // activatePackage call.
                if (response.length > 0) {
                    val res = Gson().fromJson(response, Res::class.java)
                    if (res.success == 1) {

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onError(response: String) {

        }

        override fun hideProgress() {

        }
    }

    /**
     * This methods handles the settings data  response from the backend which is used
     * in configuring different operations like billing configuration, user profile
     * generation etc.
     *
     */
    inner class SettingsResponseHandler(context: Activity) : ApiCallback(context) {
        /**
         * Runs its work only when success is 1. It loads QuickBlox users, sets up billing or free
         * access, stores the verification flag, then checks that the profile is complete.
         */
        override fun onSuccess(response: String) {

            try {
                if (response.length > 0) {
                    val res = Gson().fromJson(response, SettingsRes::class.java)
                    if (res.success == 1) {
                        loadQbUsers()

                        // With isFreeSubscription "1" and DebugLog enabled, the user still goes
                        // through billing. startBillingSetup only begins initialization, so the
                        // is_subscribed false written next can later be overwritten by
                        // checkActiveSubscription.
                        if (res.response.isFreeSubscription == "1") {

                            if (DebugLog.isEnabled()) {
                                startBillingSetup()
                                asBaseActivity().setPref("is_subscribed", false)
                            } else {
                                // With logging off, a free subscription marks the user subscribed
                                // to plus and reports it with an empty package and month "0".
                                asBaseActivity().setPref("is_subscribed", true)
                                asBaseActivity().setPref("is_plus", true)
                                activatePackage("", "0")
                            }

                        } else {
                            // Any other isFreeSubscription value goes straight to billing, which
                            // decides is_subscribed.
                            startBillingSetup()
                        }

                        // The !! throws when no login info is stored; the catch below prints the
                        // exception, and the profile check is skipped.
                        val loginRes: LoginRes = AppUtils.getLoginInfo(activity)!!

                        // Stores true only when isProfileVerification is exactly "1".
                        asBaseActivity().setPref("is_verification_enabled",
                            res.response.isProfileVerification == "1"
                        )

                        // An empty image list, an empty first name, or a null or empty about text
                        // shows a toast and opens EditProfileActivity with isFromHome set to true.
                        if (loginRes.response.profileImags.isEmpty() || loginRes.response.firstName.isEmpty()
                            || loginRes.response.about.isNullOrEmpty()
                        ) {
                            asBaseActivity().showToast("Complete your profile first")
                            val intent = Intent(activity, EditProfileActivity::class.java)
                            intent.putExtra("isFromHome", true)
                            asBaseActivity().startNewActivity(intent)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onError(response: String) {

        }

        override fun hideProgress() {

        }
    }

    /**
     * Requests the application settings from the server
     *
     */
    fun requestAppSettings() {
        try {
            val params = RequestParams.buildFormBody(asBaseActivity())

            val call = RequestHelper.factory
                .createPostRequest(
                    asBaseActivity(), params.build(),
                    ApiUrls.INSTANCE.getSettingsUrl()
                )

            // SettingsResponseHandler receives the reply and drives user loading and billing
            // setup.
            call.enqueue(SettingsResponseHandler(asBaseActivity()))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the logout request to the server
     *
     */
    fun requestLogout() {
        try {
            val params = RequestParams.buildFormBody(asBaseActivity())
            val call = RequestHelper.factory
                .createPostRequest(
                    asBaseActivity(), params.build(),
                    ApiUrls.INSTANCE.getLogoutUrl()
                )

            // LogoutLogCallback handles the reply; the logout dialog does not wait for it.
            call.enqueue(LogoutLogCallback())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the delete account request to the server
     *
     */
    fun requestDeleteAccount() {
        try {
            val params = RequestParams.buildFormBody(asBaseActivity())
            val call = RequestHelper.factory
                .createPostRequest(
                    asBaseActivity(), params.build(),
                    ApiUrls.INSTANCE.getDeleteAccountUrl()
                )

            // DeleteAccountLogCallback handles the reply; the delete dialog does not wait for it.
            call.enqueue(DeleteAccountLogCallback())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Inflates the data for the dialogue box to display a alert for account delete option */
    fun showDeleteAccountDialog() {
        // On Yes, the session and the chat and user caches are cleared, push subscription removal
        // starts, the delete request is sent, user preferences are cleared, and then every screen
        // is told to finish before ChooseLoginActivity starts. No only closes the dialog.
        MaterialAlertDialogBuilder(asBaseActivity())
            .setTitle("Delete Account")
            .setMessage("Are you sure want to delete account?")
            .setPositiveButton("Yes") { _, _ ->
                LoginService.clearSession(asBaseActivity())
                QbChatHelper.clearChat()
                QbUserHelper.clearUsers()
                // deleteQbSubscriptions is asynchronous; its callbacks call signOutQbChat after
                // this click handler has returned.
                deleteQbSubscriptions()
                requestDeleteAccount()
                AppUtils.clearUserPrefs(asBaseActivity())
                // LocalBroadcastManager delivers on the main thread after this handler returns, so
                // the new activity is started before the receivers finish the open screens,
                // including this one.
                LocalBroadcastManager.getInstance(asBaseActivity())
                    .sendBroadcast(Intent("finish_activity"))
                val intent = Intent(asBaseActivity(), ChooseLoginActivity::class.java)
                // CLEAR_TOP together with SINGLE_TOP reuses an existing ChooseLoginActivity in the
                // task and clears the activities above it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                asBaseActivity().startNewActivity(intent)
            }.setNegativeButton("No", null)
            .show()
    }

    /** Inflates the data for the dialogue box to display a alert for log out option */
    fun showLogoutDialog() {
        // Follows the same sequence as account deletion, but sends the logout request and ends
        // with a "Logged Out" toast.
        MaterialAlertDialogBuilder(asBaseActivity())
            .setTitle(R.string.logout_title)
            .setMessage(R.string.logout_msg)
            .setPositiveButton("Yes") { _, _ ->
                LoginService.clearSession(asBaseActivity())
                QbChatHelper.clearChat()
                QbUserHelper.clearUsers()
                deleteQbSubscriptions()
                requestLogout()
                AppUtils.clearUserPrefs(asBaseActivity())
                LocalBroadcastManager.getInstance(asBaseActivity())
                    .sendBroadcast(Intent("finish_activity"))
                val intent = Intent(asBaseActivity(), ChooseLoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                asBaseActivity().startNewActivity(intent)
                asBaseActivity().showToast("Logged Out")
            }.setNegativeButton("No", null)
            .show()
    }

    /**
     * Deletes all subscription associated with a qb device
     *
     */
    open fun deleteQbSubscriptions() {
        // Fetches all push subscriptions and keeps those whose device id equals
        // AppUtils.getDeviceId. It then signs out of chat whether deletion succeeds or fails, no
        // match is found, or the fetch itself fails.
        QBPushNotifications.getSubscriptions()
            .performAsync(object : QBEntityCallback<java.util.ArrayList<QBSubscription?>?> {
                override fun onSuccess(
                    subscriptions: ArrayList<QBSubscription?>?,
                    args: Bundle?
                ) {
                    // A null list ends here, with no chat sign-out.
                    if (subscriptions != null) {
                        val json = subscriptions.toString()
                        DebugLog.log("getSubscriptions", json)

                        val subscriptionList = ArrayList<QBSubscription>()

                        for (subscription in subscriptions) {
                            if (subscription!!.device.id == AppUtils.getDeviceId(asBaseActivity())) {
                                subscriptionList.add(subscription)
                            }
                        }

                        DebugLog.log("deviceId", "${AppUtils.getDeviceId(asBaseActivity())}")
                        DebugLog.log("getSubscriptions", "${subscriptionList.size}")

                        // Only subscriptionList[0] is deleted; any further matches for the same
                        // device remain.
                        if (subscriptionList.isNotEmpty()) {
                            QBPushNotifications
                                .deleteSubscription(subscriptionList[0].id)
                                .performAsync(object : QBEntityCallback<Void?> {
                                    override fun onSuccess(aVoid: Void?, args: Bundle?) {
                                        // Sign-out runs on both outcomes, so a failed deletion
                                        // never keeps the user in chat.
                                        signOutQbChat()
                                        DebugLog.log("deleteSubscription", "success")
                                    }

                                    override fun onError(error: QBResponseException?) {
                                        DebugLog.log("deleteSubscription", "failure")
                                        signOutQbChat()
                                    }
                                })
                        } else {
                            signOutQbChat()
                        }
                    }
                }

                override fun onError(error: QBResponseException?) {
                    signOutQbChat()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing processor sees the result first. super receives it only when the processor
        // did not handle it, or when billing was never set up.
        if (billingProcessor != null) {
            if (!billingProcessor!!.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Calls and Relogin the user to the chat in the Quickblox backend, when signed in.
     * Can be used to Relogin the user when required.
     *
     */
    private fun reloginToChat() {
        try {
            val chatService = QBChatService.getInstance()
            // Logs chat in with the stored QuickBlox user. onReloginComplete runs after both
            // success and failure, so subclasses always get the callback unless login throws at
            // once, which is caught below.
            chatService.login(
                AppUtils.getQbUser(asBaseActivity()),
                object : QBEntityCallback<Void?> {
                    override fun onSuccess(result: Void?, bundle: Bundle?) {
                        DebugLog.log("BaseActivity", "Relogin to Chat Successful")
                        onReloginComplete()
                    }

                    override fun onError(error: QBResponseException?) {
                        DebugLog.log("BaseActivity", "Relogin to Chat Error: ${error?.message}")
                        onReloginComplete()
                    }

                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
