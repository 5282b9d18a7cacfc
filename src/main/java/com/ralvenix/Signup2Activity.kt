/*
 * A multi-step signup screen collects gender, interests, who to show, university and location,
 * posts them to the server, then links the account to QuickBlox chat and push. The steps are pages
 * of a view switcher, and each page's continue button is enabled only once that page has valid
 * input. Country, state and city are picked from dialogs filled by server calls, each call needing
 * the previous choice, and text watchers clear dependent fields. After the profile post succeeds,
 * QuickBlox sign-in (or sign-up) runs, the user is stored, old push subscriptions are removed, a
 * new one is created, and the main screen opens.
 */
package com.ralvenix

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import com.NL4Better.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.ralvenix.adapters.InterestAdapter
import com.ralvenix.objects.CountryRes
import com.ralvenix.objects.LoginRes
import com.ralvenix.objects.SelectionRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.getStringPref
import com.ralvenix.utils.getTextString
import com.ralvenix.utils.gone
import com.ralvenix.utils.isEmpty
import com.ralvenix.utils.setPref
import com.ralvenix.utils.setText as setTextString
import com.ralvenix.utils.showToast
import com.ralvenix.utils.startNewActivity
import com.ralvenix.utils.visible
import com.quickblox.chat.QBChatService
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.messages.QBPushNotifications
import com.quickblox.messages.model.QBEnvironment
import com.quickblox.messages.model.QBNotificationChannel
import com.quickblox.messages.model.QBSubscription
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import kotlinx.android.synthetic.main.activity_signup_2.*

class Signup2Activity : BaseActivity() {
    // Assigned only when the first continue button is clicked, so anything reading it earlier
    // would fail with an uninitialized-property error; submitProfile relies on the flow having
    // passed that step.
    lateinit var interestAdapter: InterestAdapter
    // v1 to v5 hold the pages with ids view1 to view5; they are compared against
    // viewSwitcher.currentView to set back, skip and keyboard behaviour per page.
    lateinit var v1: View
    lateinit var v2: View
    lateinit var v3: View
    lateinit var v4: View
    lateinit var v5: View

    // Must run after setContentView, because the synthetic view references and findViewById both
    // resolve against the inflated signup layout.
    private fun initViews() {
        // The start state matches the first page, which has neither a back arrow nor a skip link.
        imgBack.gone()
        tvSkip.gone()
        v1 = findViewById<View>(R.id.view1)
        v2 = findViewById<View>(R.id.view2)
        v3 = findViewById<View>(R.id.view3)
        v4 = findViewById<View>(R.id.view4)
        v5 = findViewById<View>(R.id.view5)

        //first view
        imgBack.setOnClickListener {
            onBackPressed()
        }

        // The three gender options act as a radio group: a click selects that option and clears
        // the other two, and clicking the already selected one changes nothing. Continue is
        // enabled on any click and nothing here disables it again.
        tvWoman.setOnClickListener {
            btnContinue1.isEnabled = true
            if (!tvWoman.isSelected) {
                tvWoman.isSelected = true
                tvMan.isSelected = false
                tvOther.isSelected = false
            }
        }

        tvMan.setOnClickListener {
            btnContinue1.isEnabled = true
            if (!tvMan.isSelected) {
                tvMan.isSelected = true
                tvWoman.isSelected = false
                tvOther.isSelected = false
            }
        }

        tvOther.setOnClickListener {
            btnContinue1.isEnabled = true
            if (!tvOther.isSelected) {
                tvOther.isSelected = true
                tvMan.isSelected = false
                tvWoman.isSelected = false
            }
        }

        // The same radio pattern for the who-to-show options, driving btnContinue3 instead.
        tvWoman2.setOnClickListener {
            btnContinue3.isEnabled = true
            if (!tvWoman2.isSelected) {
                tvWoman2.isSelected = true
                tvMan2.isSelected = false
                tvEveryone.isSelected = false
            }
        }

        tvMan2.setOnClickListener {
            btnContinue3.isEnabled = true
            if (!tvMan2.isSelected) {
                tvMan2.isSelected = true
                tvWoman2.isSelected = false
                tvEveryone.isSelected = false
            }
        }

        tvEveryone.setOnClickListener {
            btnContinue3.isEnabled = true
            if (!tvEveryone.isSelected) {
                tvEveryone.isSelected = true
                tvMan2.isSelected = false
                tvWoman2.isSelected = false
            }
        }

        // The interests page is built when this button is clicked. Each interest's id is its index
        // in the string array, so the third entry gets id 2. Going back to the first page and
        // continuing again creates a fresh adapter, so earlier interest picks are not kept.
        btnContinue1.setOnClickListener {
            viewSwitcher.showNext()
            val mLayoutManager = LinearLayoutManager(asBaseActivity())
            mRecyclerView.layoutManager = mLayoutManager
            mRecyclerView.layoutAnimation = AppUtils.createFadeLayoutAnimation(asBaseActivity())
            interestAdapter = InterestAdapter(asBaseActivity())
            mRecyclerView.adapter = interestAdapter
            val array = resources.getStringArray(R.array.interests);
            val list = ArrayList<SelectionRes>();
            for ((index, interest) in array.withIndex()) {
                list.add(SelectionRes(index, interest));
            }
            interestAdapter.addItems(list)
            // Starts disabled unless the new adapter already reports a selection, then is
            // rechecked after every tap so deselecting the last interest disables it again.
            btnContinue2.isEnabled = interestAdapter.hasSelection
            interestAdapter.setOnItemClickListener(
                object : InterestAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        interestAdapter.selectItem(position, true)
                        btnContinue2.isEnabled = interestAdapter.hasSelection
                    }
                })
        }
        btnContinue2.setOnClickListener {
            viewSwitcher.showNext()
        }
        btnContinue3.setOnClickListener {
            viewSwitcher.showNext()
        }
        btnContinue4.setOnClickListener {
            viewSwitcher.showNext()
        }
        btnContinue5.setOnClickListener {
            submitProfile()
        }
        // Runs after each relayout of the switcher, so page-specific chrome is updated here rather
        // than in each button handler: skip is shown only on v4, the back arrow is hidden only on
        // v1, and the keyboard is hidden on v5. The listener's v is the switcher itself.
        viewSwitcher.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            DebugLog.log("onLayoutChange", "onLayoutChange")
            if (viewSwitcher.currentView == v4) tvSkip.visible()
            else tvSkip.gone()
            if (viewSwitcher.currentView == v1) imgBack.gone()
            else imgBack.visible()
            if (viewSwitcher.currentView == v5)
                AppUtils.hideKeyboard(asBaseActivity(), v)
        }

        // Skipping moves past the university page without enabling btnContinue4, so the university
        // sent later is whatever text the field holds, possibly empty.
        tvSkip.setOnClickListener {
            viewSwitcher.showNext()
        }
        editUniversity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                btnContinue4.isEnabled = !editUniversity.isEmpty()
            }

        })
        // Each location field opens a picker on click. State does nothing until a country is
        // filled, and city does nothing until a state is filled, because the server lookups need
        // the parent names.
        editCountry.setOnClickListener {
            loadCountries(editCountry)
        }
        editState.setOnClickListener {
            if (!editCountry.isEmpty()) loadStates(editState, editCountry.getTextString())
        }
        editCity.setOnClickListener {
            if (!editState.isEmpty())
                loadCities(editCity, editCountry.getTextString(), editState.getTextString())
        }
        editCountry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The final button state is computed before the clearing. Once the clears change the
            // state and city text, their own watchers recompute it, so a country change leaves
            // btnContinue5 disabled until new state and city values are picked.
            override fun afterTextChanged(s: Editable?) {
                btnContinue5.isEnabled =
                    !editCountry.isEmpty() && !editState.isEmpty() && !editCity.isEmpty()
                editState.setTextString("")
                editCity.setTextString("")
            }

        })
        editState.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Changing the state clears the city, so the city shown always belongs to the current
            // state.
            override fun afterTextChanged(s: Editable?) {
                btnContinue5.isEnabled =
                    !editCountry.isEmpty() && !editState.isEmpty() && !editCity.isEmpty()
                editCity.setTextString("")
            }

        })
        editCity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                btnContinue5.isEnabled =
                    !editCountry.isEmpty() && !editState.isEmpty() && !editCity.isEmpty()
            }

        })

    }

    // Shows the loader, posts the base form body to the countries endpoint and enqueues the call
    // asynchronously. The callback dismisses the loader through hideProgress and opens the picker
    // for the given field.
    private fun loadCountries(editText: EditText) {
        try {
            showLoader()
            asBaseActivity()
            val params = RequestParams.buildFormBody(this)
            val call = RequestHelper.factory.createPostRequest(
                asBaseActivity(), params.build(), ApiUrls.INSTANCE.getCountriesUrl()
            )
            call.enqueue(CountriesCallback(asBaseActivity(), editText))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Same as the country lookup, with the chosen country name added as "country".
    private fun loadStates(editText: EditText, countryName: String) {
        try {
            showLoader()
            asBaseActivity()
            val params = RequestParams.buildFormBody(this)
            params.add("country", countryName)
            val call = RequestHelper.factory.createPostRequest(
                asBaseActivity(), params.build(), ApiUrls.INSTANCE.getStatesUrl()
            )
            call.enqueue(StatesCallback(asBaseActivity(), editText))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Sends both parent names so the server can find the right cities for the given state and
    // country.
    private fun loadCities(editText: EditText, countryName: String, stateName: String) {
        try {
            showLoader()
            asBaseActivity()
            val params = RequestParams.buildFormBody(this)
            params.add("state", stateName)
            params.add("country", countryName)
            val call = RequestHelper.factory.createPostRequest(
                asBaseActivity(), params.build(), ApiUrls.INSTANCE.getCitiesUrl()
            )
            call.enqueue(CitiesCallback(asBaseActivity(), editText))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Gender defaults to "other" unless man or woman is selected, and showMe defaults to
    // "everyone" unless men or women is selected. For example, selecting tvWoman2 sends showMe
    // "women". The location values are the names picked from the dialogs.
    private fun submitProfile() {
        try {
            showLoader()
            asBaseActivity()
            val params = RequestParams.buildFormBody(this)
            var gender = "other"
            if (tvMan.isSelected) gender = "man"
            else if (tvWoman.isSelected) gender = "woman"
            params.add("gender", gender)
            params.add("interests", interestAdapter.selectedIds)
            var showMe = "everyone"
            if (tvMan2.isSelected) showMe = "men"
            else if (tvWoman2.isSelected) showMe = "women"
            params.add("showMe", showMe)
            params.add("university", editUniversity.getTextString())
            params.add("city", editCity.getTextString())
            params.add("state", editState.getTextString())
            params.add("country", editCountry.getTextString())
            val call = RequestHelper.factory.createPostRequest(
                asBaseActivity(), params.build(), ApiUrls.INSTANCE.getAddUserDetailsUrl()
            )
            call.enqueue(LoginCallback(asBaseActivity()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // onSuccess parses the body as CountryRes and opens the picker only when success is 1; an
    // empty body or any other success value does nothing, and parse errors are only printed.
    // onError does nothing.
    inner class CountriesCallback(context: Activity, private var editText: EditText) :
        ApiCallback(context) {
        override fun hideProgress() {
            dismissLoader()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val data = Gson().fromJson(response, CountryRes::class.java)
                    if (data.success == 1) {
                        showCountryDialog(editText, data.response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String) {
        }
    }

    // State lists come back in the same shape as countries, so CountryRes is reused to parse them.
    inner class StatesCallback(context: Activity, private var editText: EditText) :
        ApiCallback(context) {
        override fun hideProgress() {
            dismissLoader()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val data = Gson().fromJson(response, CountryRes::class.java)
                    if (data.success == 1) {
                        showStateDialog(editText, data.response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String) {
        }
    }

    // Parses the city list with CountryRes and fills the city field through its picker on success
    // 1.
    inner class CitiesCallback(context: Activity, private var editText: EditText) :
        ApiCallback(context) {
        override fun hideProgress() {
            dismissLoader()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val data = Gson().fromJson(response, CountryRes::class.java)
                    if (data.success == 1) {
                        showCityDialog(editText, data.response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String) {
        }
    }

    // Handles the profile submission. On success the raw response JSON is stored under
    // "login_info" before the QuickBlox step starts; on a non-1 result the server's message is
    // shown and the user stays on the last page.
    inner class LoginCallback(context: Activity) : ApiCallback(context) {
        override fun hideProgress() {
            dismissLoader()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val data = Gson().fromJson(response, LoginRes::class.java)
                    if (data.success == 1) {
                        setPref("login_info", response)
                        signUpQbUser()
                    } else {
                        showToast(data.message)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(response: String) {
        }
    }


    // Back walks through the signup pages one at a time and leaves the activity only from the
    // first page.
    override fun onBackPressed() {
        if (viewSwitcher.currentView == v1) {
            super.onBackPressed()
        } else viewSwitcher.showPrevious()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_2)
        initViews()
    }

    // No item is preselected (-1). Items are built from the same list, so which indexes it
    // directly. Choosing writes the name into the field, which starts the watcher cascade that
    // clears dependent fields. Cancel leaves the field unchanged.
    fun showCountryDialog(editText: EditText, list: ArrayList<String>) {
        val items = list.toTypedArray()
        val builder = MaterialAlertDialogBuilder(asBaseActivity())
            .setTitle("Choose Country").setSingleChoiceItems(items, -1, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    editText.setTextString(list[which])
                    dialog.dismiss()
                }

            }).setNegativeButton(R.string.btn_cancel) { _, _ -> }
            .setCancelable(true)
        val alert = builder.create()
        alert.show()
    }

    // Same picker as for countries; a pick clears the city through the state watcher.
    fun showStateDialog(editText: EditText, list: ArrayList<String>) {
        val items = list.toTypedArray()
        val builder = MaterialAlertDialogBuilder(asBaseActivity())
            .setTitle("Choose State").setSingleChoiceItems(items, -1, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    editText.setTextString(list[which])
                    dialog.dismiss()
                }

            }).setNegativeButton(R.string.btn_cancel) { _, _ -> }
            .setCancelable(true)
        val alert = builder.create()
        alert.show()
    }

    // Same picker for cities; a pick re-evaluates btnContinue5 through the city watcher.
    fun showCityDialog(editText: EditText, list: ArrayList<String>) {
        val items = list.toTypedArray()
        val builder = MaterialAlertDialogBuilder(asBaseActivity())
            .setTitle("Choose City").setSingleChoiceItems(items, -1, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    editText.setTextString(list[which])
                    dialog.dismiss()
                }

            }).setNegativeButton(R.string.btn_cancel) { _, _ -> }
            .setCancelable(true)
        val alert = builder.create()
        alert.show()

    }

    // Tries QuickBlox sign-in first. An HTTP 401 starts sign-up with the full name and first
    // profile image taken from the stored login info (empty custom data if there are no images),
    // then signs in again. Any other failure dismisses the loader and shows a toast. Success paths
    // keep the loader visible until subscribeToPush finishes.
    fun signUpQbUser() {
        showLoader()
        QBChatService.getInstance()
        var loginInfo: LoginRes? = AppUtils.getLoginInfo(asBaseActivity())
        // The QuickBlox login is the app user id, the password is the app name
        val user = QBUser(AppUtils.getUserId(asBaseActivity()), getString(R.string.app_name))
        QBUsers.signIn(user).performAsync(object : QBEntityCallback<QBUser> {
            override fun onSuccess(returnedObject: QBUser, bundle: Bundle?) {
                DebugLog.log("qbSignIn", "success")
                saveQbUser(returnedObject)
            }

            override fun onError(e: QBResponseException?) {
                // 401: no QuickBlox account yet, so sign up first
                if (e!!.httpStatusCode == 401) {
                    loginInfo?.let {
                        user.fullName = it.response.firstName
                        user.customData =
                            if (it.response.profileImags.isEmpty()) "" else it.response.profileImags[0].image
                    }
                    QBUsers.signUp(user).performAsync(object : QBEntityCallback<QBUser> {
                        override fun onSuccess(returnedObject: QBUser, bundle: Bundle?) {
                            DebugLog.log("qbSignup", "success")
                            QBUsers.signIn(user).performAsync(object : QBEntityCallback<QBUser> {
                                override fun onSuccess(returnedObject: QBUser, bundle: Bundle?) {
                                    saveQbUser(returnedObject)
                                }

                                override fun onError(e: QBResponseException?) {
                                    dismissLoader()
                                    showToast(e!!.message)
                                }
                            })
                        }

                        override fun onError(e: QBResponseException?) {
                            DebugLog.log("qbSignup", "failure")
                            dismissLoader()
                            showToast(e!!.message)
                        }
                    })
                } else {
                    DebugLog.log("qbSignIn", "failure")
                    dismissLoader()
                    showToast(e.message)
                }
            }
        })
    }

    // Stores the QuickBlox id and the full user as JSON in preferences, then starts the push
    // subscription chain through deleteQbSubscriptions.
    fun saveQbUser(user: QBUser) {
        setPref("qb_user_id", user.id)
        setPref("qb_user_info", Gson().toJson(user))
        requestQuickBloxId()
        deleteQbSubscriptions()
    }

    // Registers this device for GCM push with the stored "deviceToken". The development
    // environment is used when DebugLog tracing is enabled, otherwise production. Only on success
    // does the flow move on: MainActivity opens with CLEAR_TOP and SINGLE_TOP and this activity
    // finishes. On failure the user stays here with a toast.
    fun subscribeToPush() {
        val subscription = QBSubscription().apply {
            notificationChannel = QBNotificationChannel.GCM
            environment =
                if (DebugLog.isTraceEnabled()) QBEnvironment.DEVELOPMENT else QBEnvironment
                    .PRODUCTION
            deviceUdid = AppUtils.getDeviceId(asBaseActivity())
            registrationID = getStringPref("deviceToken")
        }
        QBPushNotifications.createSubscription(subscription).performAsync(object : QBEntityCallback<ArrayList<QBSubscription>> {
            override fun onSuccess(returnedObject: ArrayList<QBSubscription>?, bundle: Bundle?) {
                DebugLog.log("qbSubscribe", "success")
                dismissLoader()
                startNewActivity(Intent(asBaseActivity(), MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                })
                finish()
            }

            override fun onError(e: QBResponseException?) {
                DebugLog.log("qbSubscribe", "failure")
                dismissLoader()
                showToast(e!!.message)
            }
        })
    }

    // Fetches existing subscriptions and starts subscribeToPush right away. Each fetched
    // subscription is deleted in parallel, and those results are only logged. If the fetch itself
    // fails, subscribing still happens, so signup completion never waits on the cleanup.
    override fun deleteQbSubscriptions() {
        QBPushNotifications.getSubscriptions().performAsync(object : QBEntityCallback<ArrayList<QBSubscription>> {
            override fun onSuccess(returnedObject: ArrayList<QBSubscription>?, bundle: Bundle?) {
                subscribeToPush()
                returnedObject?.let { list ->
                    if (list.isEmpty()) return@let
                    for (subscription in list) {
                        QBPushNotifications.deleteSubscription(subscription.id)
                            .performAsync(object : QBEntityCallback<Void> {
                                override fun onSuccess(returnedObject: Void?, bundle: Bundle?) {
                                    DebugLog.log("deleteSubscription", "success")
                                }

                                override fun onError(e: QBResponseException?) {
                                    DebugLog.log("deleteSubscription", "failure")
                                }
                            })
                    }
                }
            }

            override fun onError(e: QBResponseException?) {
                e!!.printStackTrace()
                subscribeToPush()
            }
        })
    }
}
