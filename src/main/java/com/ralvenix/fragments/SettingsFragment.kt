/*
 * Runs the settings screen. It fills the controls from the stored login info and lets the user
 * change show-me, religion, age range, distance and location, mostly through dialogs, then posts
 * the whole form to the update-settings endpoint. Location picking is a chain: each field of the
 * location dialog enqueues a POST for its options, and an inner callback decodes the reply and
 * opens a single-choice dialog that writes back into that field. Each request shows the loader
 * first, and the matching callback's hideProgress dismisses it. checkedItems and
 * subscriptionPromptShown carry state between dialogs and slider listeners.
 */
package com.ralvenix.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.NL4Better.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralvenix.BaseActivity
import com.ralvenix.MainActivity
import com.ralvenix.SubscriptionActivity
import com.ralvenix.objects.CountryRes
import com.ralvenix.objects.LoginRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.getBooleanPref
import com.ralvenix.utils.getTextString
import com.ralvenix.utils.gone
import com.ralvenix.utils.isEmpty
import com.ralvenix.utils.setPref
import com.ralvenix.utils.setText as setTextValue
import com.ralvenix.utils.showToast
import com.ralvenix.utils.startNewActivityForResult
import com.ralvenix.utils.visible
import io.apptik.widget.MultiSlider
import kotlinx.android.synthetic.main.frag_settings.*
import java.util.ArrayList
import java.util.Locale

class SettingsFragment : BaseFragment() {
    /**
     * Set by the distance slider listener the first time a non-subscriber reaches 400. Only the
     * Subscribe button of showDistancePlanDialog clears it, so Cancel suppresses further prompts
     * for this fragment instance.
     */
    private var subscriptionPromptShown = false
    /**
     * One flag per entry of R.array.religion, allocated in setupClickListeners. showReligionDialog
     * reloads it from tvReligion each time, and the dialog edits it in place. Reading it before
     * setupClickListeners runs throws, since it is lateinit.
     */
    lateinit var checkedItems: BooleanArray

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        val view: View = inflater.inflate(R.layout.frag_settings, container, false)

        return view
    }

    /**
     * This event is triggered soon after {@link #onCreateView}.
     * Any view setup should occur here.  E.g., view lookups and attaching view listeners.
     *
     * @param view The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The synthetic view properties used by setupClickListeners resolve through the fragment's
        // view, which exists only once onCreateView has returned, so wiring happens here.
        setupClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Wires every row of the screen, sizes checkedItems, and finishes with populateSettings.
     * populateSettings attaches the slider listeners after the stored values are applied.
     */
    private fun setupClickListeners() {
        val religions = resources.getStringArray(R.array.religion)
        // Sized from the same resource array that showReligionDialog indexes, so the indices line
        // up one to one.
        checkedItems = BooleanArray(religions.size)
        tvLocation.setOnClickListener {
            // Subscribed Plus users get the location picker. Subscribed users who are not Plus get
            // the basic-plan notice. Anyone not subscribed gets the world-plan prompt, whatever
            // isPlusUser returns.
            if (AppUtils.isSubscribed(requireActivity()) && AppUtils.isPlusUser(requireActivity())) {
                showLocationDialog()
            } else if (AppUtils.isSubscribed(requireActivity()) && !AppUtils.isPlusUser(requireActivity())) {
                showBasicPlanDialog()
            } else {
                showWorldPlanDialog()
            }
        }
        // Casts the host to BaseActivity; a host of any other type throws ClassCastException.
        tvLogout.setOnClickListener {
            (activity as BaseActivity).showLogoutDialog()
        }

        tvDeleteAccount.setOnClickListener {
            (activity as BaseActivity).showDeleteAccountDialog()
        }

        tvPrivacy.setOnClickListener {
            AppUtils.openUrl(requireActivity(), ApiUrls.INSTANCE.getPrivacyPolicyUrl())
        }

        tvTerms.setOnClickListener {
            AppUtils.openUrl(requireActivity(), ApiUrls.INSTANCE.getTermsUrl())
        }

        tvShare.setOnClickListener {
            // The store link is built from the running package name, so it follows whatever app id
            // is installed.
            val text = "Hey, checkout Amora dating app. Here are links," +
                    "\n\nAndroid: https://play.google.com/store/apps/details?id=${requireActivity().packageName}" +
                    "\n\niOS: http://itunes.apple.com/app/idAPP_STORE_ID"
            AppUtils.shareText(requireActivity(), text)
        }

        tvContact.setOnClickListener {
            AppUtils.sendEmail(requireActivity(), "support@amora.example", "Amora help")
        }

        tvHelp.setOnClickListener {
            AppUtils.openUrl(requireActivity(), ApiUrls.INSTANCE.getHelpUrl())
        }

        // The value defaults to true when it was never stored. saveSettings writes the switch back
        // under the same key.
        swchNotification.isChecked = requireActivity().getBooleanPref("is_push_notification_enabled", true)

        tvSave.setOnClickListener {
            saveSettings()
        }

        tvShowme.setOnClickListener {
            showShowMeDialog()
        }

        tvReligion.setOnClickListener {
            showReligionDialog()
        }

        // Runs last so the stored values fill views whose click listeners are already set.
        populateSettings()
    }

    /**
     * Posts the base form to the countries endpoint. The field is passed through the callback so
     * the later choice dialog writes into the one that was tapped. Errors while building the
     * request are only printed.
     */
    private fun loadCountries(editText: EditText) {
        try {
            showLoader()

            val formBody = RequestParams.buildFormBody(requireActivity())

            val call = RequestHelper.factory.createPostRequest(
                requireActivity(),
                formBody.build(),
                ApiUrls.INSTANCE.getCountriesUrl()
            )

            // The request is asynchronous; the dialog opens later from
            // CountryResponseCallback.onSuccess.
            call.enqueue(CountryResponseCallback(requireActivity(), editText))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as loadCountries, with the chosen country added so the server returns its states.
     */
    private fun loadStates(editText: EditText, country: String) {
        try {
            showLoader()

            val formBody = RequestParams.buildFormBody(requireActivity())
            formBody.add("country", country)

            val call = RequestHelper.factory.createPostRequest(
                requireActivity(),
                formBody.build(),
                ApiUrls.INSTANCE.getStatesUrl()
            )

            call.enqueue(StateResponseCallback(requireActivity(), editText))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow again, sending both state and country so the server returns the cities.
     */
    private fun loadCities(editText: EditText, country: String, state: String) {
        try {
            showLoader()

            val formBody = RequestParams.buildFormBody(requireActivity())
            formBody.add("state", state)
            formBody.add("country", country)

            val call = RequestHelper.factory.createPostRequest(
                requireActivity(),
                formBody.build(), ApiUrls.INSTANCE.getCitiesUrl()
            )

            call.enqueue(CityResponseCallback(requireActivity(), editText))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inner, so it can reach the fragment's dialogs and loader. onError is empty, so a failed call
     * only dismisses the loader through hideProgress. An empty body, a success other than 1, or a
     * parse exception likewise leave the screen unchanged.
     */
    inner class CountryResponseCallback(
        context: Activity,
        private val targetEditText: EditText
    ) : ApiCallback(context) {
        override fun onError(response: String) {
        }

        override fun hideProgress() {
            dismissLoader()
        }

        /**
         * Decodes the body as CountryRes and opens the country list only when success equals 1.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res =
                        com.google.gson.Gson().fromJson(
                            response,
                            CountryRes::class.java
                        )

                    if (res.success == 1) {
                        showCountryDialog(targetEditText, res.response)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Decodes into CountryRes as well, so the states reply must carry the same success and
     * response list shape.
     */
    inner class StateResponseCallback(
        context: Activity,
        private val targetEditText: EditText
    ) : ApiCallback(context) {
        override fun onError(response: String) {
        }

        override fun hideProgress() {
            dismissLoader()
        }

        /**
         * With success equal to 1, the state names are offered in a single-choice dialog for
         * targetEditText.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res =
                        com.google.gson.Gson().fromJson(
                            response,
                            CountryRes::class.java
                        )

                    if (res.success == 1) {
                        showStateDialog(targetEditText, res.response)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reuses the CountryRes shape for cities. Failures are handled silently, as in the two
     * callbacks above.
     */
    inner class CityResponseCallback(
        context: Activity,
        private val targetEditText: EditText
    ) : ApiCallback(context) {
        override fun onError(response: String) {
        }

        override fun hideProgress() {
            dismissLoader()
        }

        /**
         * With success equal to 1, the city names are offered in a single-choice dialog for
         * targetEditText.
         */
        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res =
                        com.google.gson.Gson().fromJson(
                            response,
                            CountryRes::class.java
                        )

                    if (res.success == 1) {
                        showCityDialog(targetEditText, res.response)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles the save reply. Any decodable reply shows its message as a toast, failures included.
     * Only success 1 flags MainActivity to reset discover and stores the raw reply under
     * login_info.
     */
    inner class SaveSettingsCallback(context: Activity) : ApiCallback(context) {
        override fun onError(response: String) {
        }

        override fun hideProgress() {
            dismissLoader()
        }

        override fun onSuccess(response: String) {
            try {
                if (response.isNotEmpty()) {
                    val res =
                        com.google.gson.Gson().fromJson(
                            response,
                            LoginRes::class.java
                        )

                    requireActivity().showToast(res.message)

                    // The host must be a MainActivity here; any other host throws
                    // ClassCastException.
                    if (res.success == 1) {
                        (activity as MainActivity).discoverReset = true
                        requireActivity().setPref("login_info", response)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Picks what showMe value is sent. The current label, lowercased, chooses the preselected
     * index: "women" gives 0, "men" gives 1, and anything else gives 2 ("Everyone"). For example,
     * a label of "Men" preselects index 1.
     */
    fun showShowMeDialog() {
        val showMe =
            arrayListOf<String>("Women", "Men", "Everyone")

        // The typed array keeps the list order, so which maps straight back into showMe.
        val showMes = showMe.toTypedArray<String>()

        val checkedItem = if (tvShowme.text.toString().lowercase(Locale.getDefault()) == "women") {
            0
        } else if (tvShowme.text.toString().lowercase(Locale.getDefault()) == "men") {
            1
        } else {
            2
        }

        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Show me")
            .setSingleChoiceItems(
                showMes,
                checkedItem,
                DialogInterface.OnClickListener { dialog, which ->
                    tvShowme.setTextValue(showMe.get(which))
                    dialog.dismiss()
                }
            )
            .setNegativeButton(R.string.btn_cancel, GenderCancelListener)
            .setCancelable(true)
            .create()

        builder.show()
    }

    /**
     * Rebuilds checkedItems from the current label before showing the multi-choice list. An entry
     * is checked only when a parsed item equals that religion string exactly, and "Any" is
     * skipped, so a label of "Any" opens with nothing checked.
     */
    fun showReligionDialog() {
        val religions = resources.getStringArray(R.array.religion)
        val religionList = AppUtils.parseCommaSeparated(tvReligion.text.toString())

        val selectedReligions = ArrayList<String>()
        for (religion in religionList) {
            if (religion != "Any") {
                selectedReligions.add(religion)
            }
        }

        // checkedItems outlives each dialog, so taps from a cancelled session must be cleared
        // before the label is applied.
        for (i in religions.indices) {
            checkedItems[i] = false
        }

        for (i in religions.indices) {
            for (j in selectedReligions) {
                if (religions[i] == j) {
                    checkedItems[i] = true
                }
            }
        }

        // The dialog and the listener share checkedItems, so every toggle is stored at once.
        // Cancel does not undo toggles, but the next open rebuilds the array from tvReligion,
        // which discards them.
        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Choose Religion")
            .setMultiChoiceItems(
                religions,
                checkedItems,
                DialogInterface.OnMultiChoiceClickListener { dialog, which, isChecked ->
                    checkedItems[which] = isChecked
                }
            )
            .setPositiveButton(
                "Done",
                DialogInterface.OnClickListener { dialog, which ->
                    val builder = StringBuilder()
                    // Joins the checked names with ", " and drops the trailing two characters. For
                    // example, A and C checked gives "A, C, ", which becomes "A, C". With nothing
                    // checked, the label falls back to "Any".
                    for (i in religions.indices) {
                        if (checkedItems.get(i)) {
                            builder.append(religions.get(i) + ", ")
                        }
                    }

                    if (builder.isNotEmpty()) {
                        tvReligion.setTextValue(builder.toString().substring(
                                0,
                                builder.toString().length - 2
                            )
                        )
                    } else {
                        tvReligion.setTextValue("Any")
                    }

                    dialog!!.dismiss()
                }
            )
            .setNeutralButton("Cancel", ReligionCancelListener())
            .setNegativeButton(
                "Any Religion",
                DialogInterface.OnClickListener { dialog, which ->
                    tvReligion.setTextValue("Any")
                    for (i in religions.indices) {
                        checkedItems[i] = false
                    }
                }
            )
            .setCancelable(true)
            .create()
        builder.show()
    }

    /**
     * Shows the fetched countries with nothing preselected (-1). The choice listener writes the
     * picked name into editText, which fires CountryChangeWatcher and clears the dependent fields.
     */
    fun showCountryDialog(editText: EditText, options: ArrayList<String>) {
        val countries: Array<String> = options.toTypedArray<String>()

        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Choose Country")
            .setSingleChoiceItems(
                countries,
                -1,
                CountryChoiceListener(editText, options)
            )
            .setNegativeButton(R.string.btn_cancel, CountryCancelListener)
            .setCancelable(true)
            .create()

        builder.show()
    }

    /**
     * Shows the fetched states with nothing preselected. A pick goes into editText, and
     * StateChangeWatcher then blanks the city.
     */
    fun showStateDialog(editText: EditText, options: ArrayList<String>) {
        val states: Array<String> = options.toTypedArray<String>()

        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Choose State")
            .setSingleChoiceItems(
                states,
                -1,
                StateChoiceListener(editText, options)
            )
            .setNegativeButton(R.string.btn_cancel, StateCancelListener)
            .setCancelable(true)
            .create()

        builder.show()
    }

    /**
     * Shows the fetched cities with nothing preselected. A pick goes into editText, and
     * CityChangeWatcher re-checks the Set Location button.
     */
    fun showCityDialog(editText: EditText, options: ArrayList<String>) {
        val cities: Array<String> = options.toTypedArray<String>()

        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Choose City")
            .setSingleChoiceItems(
                cities,
                -1,
                CityChoiceListener(editText, options)
            )
            .setNegativeButton(R.string.btn_cancel, CityCancelListener)
            .setCancelable(true)
            .create()

        builder.show()
    }

    /**
     * Shown to subscribers who are not Plus. Ok opens the store's subscription management page in
     * a browser, and Cancel, with no listener, just closes the dialog.
     */
    fun showBasicPlanDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Subscription")
            .setMessage("You have already subscribed to Basic Plan. Please cancel it from play store and then subscribe to Plus Plan.")
            .setPositiveButton(
                "Ok",
                DialogInterface.OnClickListener { dialog, which ->
                    AppUtils.openUrl(
                        requireActivity(),
                        "http://play.google.com/store/account/subscriptions"
                    )
                }
            )
            .setNegativeButton("Cancel", null)
            .create()
        builder.show()
    }

    /**
     * Prompt raised by the distance slider for non-subscribers. Subscribe clears
     * subscriptionPromptShown so a later return to 400 can prompt again, then starts
     * SubscriptionActivity with request code 777.
     */
    fun showDistancePlanDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Subscription")
            .setMessage(
                "Increase Distance up to 16000 Km with Amora subscription."
            )
            .setPositiveButton(
                "Subscribe",
                DialogInterface.OnClickListener { dialog, which ->
                    setSubscriptionPromptShown(false)

                    val intent = Intent(activity, SubscriptionActivity::class.java)
                    requireActivity().startNewActivityForResult(intent, 777)
                }
            )
            .setNegativeButton("Cancel", null)
            .create()
        builder.show()
    }

    /**
     * Prompt for users without a subscription who tap the location row. It starts
     * SubscriptionActivity with a pos extra of 1 and the same request code as the distance prompt.
     */
    fun showWorldPlanDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Subscription")
            .setMessage(
                "Swipe around the world with Amora subscription."
            )
            .setPositiveButton(
                "Subscribe",
                DialogInterface.OnClickListener { dialog, which ->
                    val intent = Intent(activity, SubscriptionActivity::class.java)
                    intent.putExtra("pos", 1)
                    requireActivity().startNewActivityForResult(intent, 777)
                }
            )
            .setNegativeButton("Cancel", null)
            .create()
        builder.show()
    }

    /**
     * Sends every setting in one form. Distance comes from thumb 0, show-me is lowercased, and
     * religion and age range are sent as displayed. The location is either a current-location flag
     * or city, state and country split from the label.
     */
    private fun saveSettings() {
        try {
            showLoader()

            val formBody = RequestParams.buildFormBody(requireActivity())
            val thumb0 = seekbarDistance.getThumb(0)
            formBody.add("distance", thumb0.getValue().toString())
            formBody.add("showMe", tvShowme.text.toString().lowercase(Locale.getDefault()))
            formBody.add("religion", tvReligion.text.toString())
            formBody.add("ageRange", tvAgeRange.text.toString())

            if (swchShowMe.isChecked) {
                formBody.add("showMeOnNl4Better", "1")
            } else {
                formBody.add("showMeOnNl4Better", "0")
            }

            // This literal must match the text written by the location dialog's "Use current
            // location" button.
            if (tvLocation.text.toString() == "My current location") {
                formBody.add("isCurrentlocation", "1")
            } else {
                formBody.add("isCurrentlocation", "0")
                // The label is built as "city, state, country", so index 0 is the city, 1 the
                // state and 2 the country. For example, "Pune, MH, India" yields country "India".
                // A label with fewer than three parts makes get throw; the catch then prints it
                // and no request is enqueued.
                val split = AppUtils.parseCommaSeparated(tvLocation.text.toString())
                formBody.add("country", split.get(2).trim())
                formBody.add("state", split.get(1).trim())
                formBody.add("city", split.get(0).trim())
            }

            // Stored locally before the request, so the notification choice persists whatever the
            // server replies.
            requireActivity().setPref("is_push_notification_enabled", swchNotification.isChecked)

            val call = RequestHelper.factory.createPostRequest(
                requireActivity(),
                formBody.build(),
                ApiUrls.INSTANCE.getUpdateSettingsUrl()
            )

            call.enqueue(SaveSettingsCallback(requireActivity()))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the location picker in a fixed order: listeners, dialog, prefill, watchers, show,
     * then disable Set Location.
     */
    fun showLocationDialog() {
        val dialogContent =
            layoutInflater.inflate(R.layout.dialog_location, null)
        val editCountry = dialogContent.findViewById<EditText>(R.id.editCountry)
        val editState = dialogContent.findViewById<EditText>(R.id.editState)
        val editCity = dialogContent.findViewById<EditText>(R.id.editCity)

        editCountry.setOnClickListener {
            loadCountries(editCountry)
        }

        editState.setOnClickListener {
            // The state list needs a country, and the city list needs a state, so a tap on an
            // earlier blank field does nothing.
            if (!editCountry.isEmpty()) {
                loadStates(editState, editCountry.getTextString())
            }
        }

        editCity.setOnClickListener {
            if (!editState.isEmpty()) {
                loadCities(editCity, editCountry.getTextString(), editState.getTextString())
            }
        }

        val builder = MaterialAlertDialogBuilder(requireActivity())
            .setView(dialogContent)
            .setCancelable(true)
            .setPositiveButton("Set Location", DialogInterface.OnClickListener { dialog, which ->
                llDistance.gone()

                // Written as "city, state, country", the order saveSettings and populateSettings
                // rely on.
                tvLocation.setTextValue(editCity.getTextString() + ", " + editState.getTextString() + ", " + editCountry.getTextString()
                )

                dialog.dismiss()
            })
            .setNeutralButton(R.string.btn_cancel, LocationCancelListener)
            .setNegativeButton("Use current location", DialogInterface.OnClickListener { dialog, which ->
                llDistance.visible()

                tvLocation.setTextValue("My current location")

                dialog.dismiss()
            })
            .create()

        // Prefills the saved fixed location only for subscribed Plus users whose stored
        // isCurrentlocation is "0".
        val loginRes = AppUtils.getLoginInfo(requireActivity())!!
        if (loginRes != null) {
            if (AppUtils.isSubscribed(requireActivity()) && AppUtils.isPlusUser(requireActivity())) {
                if (loginRes.response.isCurrentlocation == "0") {
                    editCountry.setTextValue(loginRes.response.country)
                    editState.setTextValue(loginRes.response.state)
                    editCity.setTextValue(loginRes.response.city)
                }
            }
        }

        // Attached after the prefill, so those setTextValue calls reach no watcher and the saved
        // state and city are not blanked.
        editCountry.addTextChangedListener(
            CountryChangeWatcher(
                builder,
                editCountry,
                editState,
                editCity
            )
        )
        editState.addTextChangedListener(
            StateChangeWatcher(
                builder,
                editCountry,
                editState,
                editCity
            )
        )
        editCity.addTextChangedListener(
            CityChangeWatcher(
                builder,
                editCountry,
                editState,
                editCity
            )
        )

        // getButton returns the positive button only once the dialog has been shown, so disabling
        // must follow show().
        builder.show()

        val buttonSet = builder.getButton(DialogInterface.BUTTON_POSITIVE)
        // The button starts disabled even when all three fields were prefilled, and stays so until
        // an edit re-runs a watcher.
        buttonSet.isEnabled = false
    }

    /**
     * Applies the stored login info to every control inside one try. A bad value, such as a
     * distance that is not a number, throws and leaves the rest of the fields and listeners unset.
     */
    fun populateSettings() {
        val loginInfo = AppUtils.getLoginInfo(requireActivity())!!

        if (loginInfo != null) {
            try {
                tvShowme.setTextValue(loginInfo.response.showMe.capitalize())

                // Subscribers get a 1 to 16000 range. Others get 1 to 400, and the label is
                // capped, so a stored "900" shows "400 Km".
                if (AppUtils.isSubscribed(requireActivity())) {
                    seekbarDistance.setMax(16000)
                    seekbarDistance.setMin(1)
                    tvMaxDistance.setTextValue(loginInfo.response.distance + " Km")
                } else {
                    seekbarDistance.setMax(400)
                    seekbarDistance.setMin(1)
                    tvMaxDistance.setTextValue(if (loginInfo.response.distance.toInt() > 400) "400 Km" else loginInfo.response.distance + " Km")
                }

                val thumb0 = seekbarDistance.getThumb(0)
                thumb0.setValue(loginInfo.response.distance.toInt())

                tvAgeRange.setTextValue(loginInfo.response.ageRange)

                // A range such as "18-30" sets thumb 0 to 18 and thumb 1 to 30. A non-empty value
                // without "-" throws on get(1).
                if (loginInfo.response.ageRange.isNotEmpty()) {
                    DebugLog.log(
                        "value",
                        loginInfo.response.ageRange.split("-").get(0)
                    )
                    seekbarAge.getThumb(0)
                        .setValue(loginInfo.response.ageRange.split("-").get(0).toInt())
                    seekbarAge.getThumb(1)
                        .setValue(loginInfo.response.ageRange.split("-").get(1).toInt())
                }

                // Only subscribed Plus users with a fixed location get the "city, state, country"
                // label and a hidden distance row. Every other case shows the distance row.
                if (AppUtils.isSubscribed(requireActivity()) && AppUtils.isPlusUser(requireActivity())) {
                    if (loginInfo.response.isCurrentlocation == "0") {
                        tvLocation.text =
                            loginInfo.response.city + ", " + loginInfo.response.state + ", " + loginInfo.response.country
                        llDistance.gone()
                    } else {
                        llDistance.visible()
                    }
                } else {
                    llDistance.visible()
                }
                swchShowMe.isChecked = loginInfo.response.showMeOnNlforbetter.equals("1")

                // Attached after the thumb is given its stored value, so that setValue does not
                // run this listener. It keeps the label current and prompts a non-subscriber once
                // on reaching 400.
                seekbarDistance.setOnThumbValueChangeListener(object :
                    MultiSlider.OnThumbValueChangeListener {
                    override fun onValueChanged(
                        multiSlider: MultiSlider?,
                        thumb: MultiSlider.Thumb?,
                        thumbIndex: Int,
                        value: Int
                    ) {
                        tvMaxDistance.setTextValue("$value Km")
                        if (!AppUtils.isSubscribed(requireActivity()) && value == 400 && !isSubscriptionPromptShown()) {
                            setSubscriptionPromptShown(true)
                            showDistancePlanDialog()
                        }
                    }
                })

                // Attached after the age thumbs are set, so restoring them does not overwrite
                // tvAgeRange.
                seekbarAgeListener()

                var religions = loginInfo.response.religion

                // Null or empty becomes "Any", which showReligionDialog treats as no selection.
                if (religions.isNullOrEmpty()) {
                    religions = "Any"
                }

                tvReligion.setTextValue(religions)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /***************************** LISTENERS */
    private fun seekbarAgeListener() {
        // Rebuilds the label from both thumbs on any move, in the "min-max" form that
        // populateSettings later splits on "-".
        seekbarAge.setOnThumbValueChangeListener(object : MultiSlider.OnThumbValueChangeListener {
            override fun onValueChanged(
                multiSlider: MultiSlider?,
                thumb: MultiSlider.Thumb?,
                thumbIndex: Int,
                value: Int
            ) {
                tvAgeRange.setTextValue(multiSlider!!.getThumb(0).value.toString() + "-" + multiSlider.getThumb(
                        1
                    ).value.toString()
                )
            }
        })
    }

    /**
     * Read by the distance slider listener to show the prompt only once.
     */
    fun isSubscriptionPromptShown(): Boolean {
        return subscriptionPromptShown
    }

    /**
     * Set to true by the slider listener and back to false by the Subscribe button.
     */
    fun setSubscriptionPromptShown(subscriptionPromptShown: Boolean) {
        this.subscriptionPromptShown = subscriptionPromptShown
    }
}
