/*
 * Shows a choice of three subscription lengths (one, three and six months) for either the basic
 * tier (type 1) or the plus tier (any other type), and starts a purchase for the chosen one. After
 * the view is created, setupPlanSelection loads a currency-symbol table from assets. It then fills
 * each row's prices from product details stored as JSON in preferences, and records a trial flag
 * and label for each length. Row click handlers keep exactly one of ll1, ll3 and ll6 selected, and
 * read those stored flags to update the trial banner and billing summary. The continue button maps
 * the selected row to a product id, which it passes to the host activity's billing processor.
 */
package com.ralvenix.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.NL4Better.R
import com.anjlab.android.iab.v3.SkuDetails
import com.google.gson.Gson
import com.ralvenix.BaseActivity
import com.ralvenix.utils.getStringPref
import com.ralvenix.utils.gone
import com.ralvenix.utils.setText as setTextValue
import com.ralvenix.utils.visible
import java.io.IOException
import java.io.InputStream
import kotlinx.android.synthetic.main.frag_subscription.*
import org.json.JSONObject

/**
 * Must be hosted by a BaseActivity, because the continue button casts activity to it to reach the
 * billing processor.
 */
class SubscriptionFragment : BaseFragment() {

    /**
     * Tier selector read from arguments in onViewCreated. 1 picks the basic product ids, and every
     * other value picks plus, including the default 0 when there are no arguments.
     */
    var type = 0
        private set
    /**
     * These trial flags and labels are written during setup and read later by the row click
     * handlers. They keep their previous values (false and "0 DAY" on first setup) when the
     * matching plan fails to load.
     */
    var monthlyTrial = false
        private set
    var quarterlyTrial = false
        private set
    var semiAnnualTrial = false
        private set
    /**
     * Raw text of the currency asset. It is empty when reading fails, which makes every
     * currencySymbol lookup fall back.
     */
    private var currencyJson: String = ""
    var monthlyTrialText: String = "0 DAY"
        private set
    var quarterlyTrialText: String = "0 DAY"
        private set
    var semiAnnualTrialText: String = "0 DAY"
        private set


    companion object FACTORY {
        /**
         * Puts the tier in the arguments bundle, which the framework restores along with the
         * fragment, so onViewCreated can still read it after recreation.
         */
        fun newInstance(type: Int): SubscriptionFragment = SubscriptionFragment().apply {
            arguments = Bundle().apply {
                putInt("type", type)
            }
        }
    }

    /**
     * Synthetic view properties such as ll1 resolve against this inflated layout, so all view
     * setup waits until onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_subscription, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments != null) {
            type = arguments!!.getInt("type")
        }

        setupPlanSelection()
    }

    /**
     * The currency table is loaded first because every price below is prefixed through
     * currencySymbol.
     */
    private fun setupPlanSelection() {
        loadCurrencyJson()
        // Monthly is the default selection, matching the monthly summary and trial banner that the
        // tier block below writes.
        ll1.setBackgroundColor(resources.getColor(R.color.dark_text_))
        ll6.setBackgroundColor(resources.getColor(R.color.white))
        ll3.setBackgroundColor(resources.getColor(R.color.white))

        ll3.isSelected = false
        ll6.isSelected = false
        ll1.isSelected = true

        // Each row handler highlights its own row, clears the other two and rebuilds the summary
        // from that row's already formatted per-month text. Together the three handlers keep
        // exactly one row selected for btnContinue.
        ll1.setOnClickListener {
            ll1.setBackgroundColor(resources.getColor(R.color.dark_text_))
            ll6.setBackgroundColor(resources.getColor(R.color.white))
            ll3.setBackgroundColor(resources.getColor(R.color.white))

            ll3.isSelected = false
            ll6.isSelected = false
            ll1.isSelected = true

            tvCharge.setTextValue("${tvChargeMo1.text} billed monthly after trial ends")

            // Uses the flag and label stored during setup instead of re-reading the plan.
            if (monthlyTrial) {
                llTrial.visible()
                tvTrialDay.setTextValue(monthlyTrialText)
            } else {
                llTrial.gone()
            }
        }

        // Same pattern as ll1, except the summary is built from tvChargeMo3, the quarterly
        // per-month price.
        ll3.setOnClickListener {

            ll3.setBackgroundColor(resources.getColor(R.color.dark_text_))
            ll6.setBackgroundColor(resources.getColor(R.color.white))
            ll1.setBackgroundColor(resources.getColor(R.color.white))

            ll3.isSelected = true
            ll6.isSelected = false
            ll1.isSelected = false

            tvCharge.setTextValue("${tvChargeMo3.text} billed quartely after trial ends")
            if (quarterlyTrial) {
                llTrial.visible()
                tvTrialDay.setTextValue(quarterlyTrialText)
            } else {
                llTrial.gone()
            }
        }

        ll6.setOnClickListener {
            ll6.setBackgroundColor(resources.getColor(R.color.dark_text_))
            ll3.setBackgroundColor(resources.getColor(R.color.white))
            ll1.setBackgroundColor(resources.getColor(R.color.white))

            ll3.isSelected = false
            ll6.isSelected = true
            ll1.isSelected = false

            tvCharge.setTextValue("${tvChargeMo6.text} billed semi-annually after trial ends")

            if (semiAnnualTrial) {
                llTrial.visible()
                tvTrialDay.setTextValue(semiAnnualTrialText)
            } else {
                llTrial.gone()
            }
        }



        // Both branches fill the same views in the same way. They differ only in the preference
        // keys, which are also the product ids subscribed to below, and in the visibility of the
        // two feature rows.
        if(type == 1) {
            tvAudioCalling.gone()
            tvSwipeAround.gone()

            try {
                val gson = Gson()
                // Each plan is a SkuDetails object deserialized from a preference string. If that
                // entry is missing or malformed, the exception skips every later plan in this
                // block, leaving their rows unfilled and their trial flags unchanged.
                var basicMonthlyPlan = gson.fromJson(requireActivity().getStringPref("basic_1_month"), SkuDetails::class.java)
                tvChargeMo1.setTextValue(currencySymbol(basicMonthlyPlan.currency)+"%.2f".format(basicMonthlyPlan.priceValue)+"/mo")
                tvCharge1.setTextValue(currencySymbol(basicMonthlyPlan.currency)+"%.2f".format(basicMonthlyPlan.priceValue))
                tvCharge.setTextValue("${tvChargeMo1.text} billed monthly after trial ends")

                // Only the monthly plan touches llTrial here, because monthly is the selected row.
                // The other two plans just store a flag and label for their click handlers.
                if(basicMonthlyPlan.haveTrialPeriod) {
                    monthlyTrial = true
                    llTrial.visible()
                    monthlyTrialText = formatTrialPeriod (basicMonthlyPlan.subscriptionFreeTrialPeriod)
                    tvTrialDay.setTextValue(monthlyTrialText)
                } else {
                    monthlyTrial = false
                    llTrial.gone()
                }

                var basicQuarterlyPlan = gson.fromJson(requireActivity().getStringPref("basic_3_month"), SkuDetails::class.java)
                // The per-month figure divides the total by the plan length. For example, a
                // priceValue of 29.97 shows as 9.99 followed by /mo here, while tvCharge3 shows
                // the full 29.97.
                tvChargeMo3.setTextValue(currencySymbol(basicQuarterlyPlan.currency)+"%.2f".format(basicQuarterlyPlan.priceValue/3)+"/mo")
                tvCharge3.setTextValue(currencySymbol(basicQuarterlyPlan.currency)+"%.2f".format(basicQuarterlyPlan.priceValue))

                if(basicQuarterlyPlan.haveTrialPeriod) {
                    quarterlyTrial = true
                    quarterlyTrialText = formatTrialPeriod (basicQuarterlyPlan.subscriptionFreeTrialPeriod)
                } else {
                    quarterlyTrial = false
                }

                var basicSemiAnnualPlan = gson.fromJson(requireActivity().getStringPref("basic_6_month"), SkuDetails::class.java)
                // Same as the quarterly row, dividing by 6 instead of 3.
                tvChargeMo6.setTextValue(currencySymbol(basicSemiAnnualPlan.currency)+"%.2f".format(basicSemiAnnualPlan.priceValue/6)+"/mo")
                tvCharge6.setTextValue(currencySymbol(basicSemiAnnualPlan.currency)+"%.2f".format(basicSemiAnnualPlan.priceValue))

                if(basicSemiAnnualPlan.haveTrialPeriod) {
                    semiAnnualTrial = true
                    semiAnnualTrialText = formatTrialPeriod (basicSemiAnnualPlan.subscriptionFreeTrialPeriod)
                } else {
                    semiAnnualTrial = false
                }
            }catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            tvAudioCalling.visible()
            tvSwipeAround.visible()

            try {
                val gson = Gson()
                var plusMonthlyPlan = gson.fromJson(requireActivity().getStringPref("plus_1_month"), SkuDetails::class.java)
                tvChargeMo1.setTextValue(currencySymbol(plusMonthlyPlan.currency)+"%.2f".format(plusMonthlyPlan.priceValue)+"/mo")
                tvCharge1.setTextValue(currencySymbol(plusMonthlyPlan.currency)+"%.2f".format(plusMonthlyPlan.priceValue))
                tvCharge.setTextValue("${tvChargeMo1.text} billed monthly after trial ends")

                if(plusMonthlyPlan.haveTrialPeriod) {
                    monthlyTrial = true
                    llTrial.visible()
                    monthlyTrialText = formatTrialPeriod (plusMonthlyPlan.subscriptionFreeTrialPeriod)
                    tvTrialDay.setTextValue(monthlyTrialText)
                } else {
                    monthlyTrial = false
                    llTrial.gone()
                }

                var plusQuarterlyPlan = gson.fromJson(requireActivity().getStringPref("plus_3_month"), SkuDetails::class.java)
                tvChargeMo3.setTextValue(currencySymbol(plusQuarterlyPlan.currency)+"%.2f".format(plusQuarterlyPlan.priceValue/3)+"/mo")
                tvCharge3.setTextValue(currencySymbol(plusQuarterlyPlan.currency)+"%.2f".format(plusQuarterlyPlan.priceValue))

                if(plusQuarterlyPlan.haveTrialPeriod) {
                    quarterlyTrial = true
                    quarterlyTrialText = formatTrialPeriod (plusQuarterlyPlan.subscriptionFreeTrialPeriod)
                } else {
                    quarterlyTrial = false
                }

                var plusSemiAnnualPlan = gson.fromJson(requireActivity().getStringPref("plus_6_month"), SkuDetails::class.java)
                tvChargeMo6.setTextValue(currencySymbol(plusSemiAnnualPlan.currency)+"%.2f".format(plusSemiAnnualPlan.priceValue/6)+"/mo")
                tvCharge6.setTextValue(currencySymbol(plusSemiAnnualPlan.currency)+"%.2f".format(plusSemiAnnualPlan.priceValue))

                if(plusSemiAnnualPlan.haveTrialPeriod) {
                    semiAnnualTrial = true
                    semiAnnualTrialText = formatTrialPeriod (plusSemiAnnualPlan.subscriptionFreeTrialPeriod)
                } else {
                    semiAnnualTrial = false
                }
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Exactly one row is selected, so at most one subscribe call is made, and nothing happens
        // when the host activity has no billing processor. The product ids here must match the
        // preference keys used above to fill the prices.
        btnContinue.setOnClickListener {

            if(type == 1) {
                if(ll1.isSelected) {
                    if (( activity as BaseActivity).billingProcessor != null) {
                        (activity as BaseActivity).billingProcessor!!.subscribe(activity, "basic_1_month")
                    }
                }
                if(ll6.isSelected) {
                    if ((activity as BaseActivity).billingProcessor != null) {
                        (activity as BaseActivity).billingProcessor!!.subscribe(activity, "basic_6_month")
                    }
                }
                if(ll3.isSelected) {
                    if ((activity as BaseActivity).billingProcessor != null) {
                        (activity as BaseActivity).billingProcessor!!.subscribe(activity, "basic_3_month")
                    }
                }
            } else {
                if(ll1.isSelected) {
                    if (( activity as BaseActivity).billingProcessor != null) {
                        (activity as BaseActivity).billingProcessor!!.subscribe(activity, "plus_1_month")
                    }
                }
                if(ll6.isSelected) {
                    if ((activity as BaseActivity).billingProcessor != null) {
                        (activity as BaseActivity).billingProcessor!!.subscribe(activity, "plus_6_month")
                    }
                }
                if(ll3.isSelected) {
                    if ((activity as BaseActivity).billingProcessor != null) {
                        (activity as BaseActivity).billingProcessor!!.subscribe(activity, "plus_3_month")
                    }
                }
            }
        }
    }

    /**
     * Reads the whole asset with one read into a buffer sized by available(), then decodes it as
     * UTF-8. On IOException the field is set to empty.
     */
    fun loadCurrencyJson() {
        currencyJson = try {
            val inputStream: InputStream = requireActivity().getAssets().open("currency.json")
            val size: Int = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * Parses the whole table on each call and returns the symbol field of the entry keyed by the
     * currency code. Any failure, such as an unknown code or an unreadable table, returns "$".
     */
    fun currencySymbol(currency: String): String {
        return try {
            val jObject: JSONObject = JSONObject(currencyJson)
            var jo = jObject.getJSONObject(currency)
            jo.getString("symbol")
        }catch (e: Exception) {
            "$"
        }
    }

    // Converts an ISO 8601 period such as "P1W3D" into a "<n> DAY" label
    fun formatTrialPeriod(period_: String): String {
        // Example: "P1W3D" becomes "1W3D", and the part before W gives 1*7 = 7 days.
        var p = period_.replace("P", "")
        var days: Int = 0
        if(p.contains("W")) {
            days += (p.split("W")[0]).toInt()*7
        if(p.contains("D")) {
            // The day count is taken from the original string. For "P1W3D", removing D gives
            // "P1W3", whose part after W is 3, for a total of 10 DAY.
            days += (period_.replace("D", "").split("W")[1]).toInt()
        }
        } else if(p.contains("D")) {
            // Example: "P3D" gives 3 DAY. A period with neither W nor D leaves days at 0.
            days += (p.replace("D", "")).toInt()
        }
        return "$days DAY"
    }

}
