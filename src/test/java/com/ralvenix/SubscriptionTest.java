/*
 * Exercises the subscription plans screen and the billing state the app stores, with a
 * hand-written billing service bound in place of the store's. Each test logs in a fresh user and
 * lists plans in PlayStore. It then either saves those listings as preferences or installs the
 * service so billing fetches them itself, and builds SubscriptionActivity or MainActivity. Results
 * are read from the plan page views, found through plans and text, from the buy requests PlayStore
 * records, and from activity results and preferences. Billing and server calls finish
 * asynchronously, so the plan the test server holds for the user is polled with waitFor.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.NL4Better.R;
import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.gson.Gson;
import com.ralvenix.fragments.SubscriptionFragment;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The plans screen and the billing state the app keeps (the Play store is played by PlayStore). */
public class SubscriptionTest extends AppTestBase {

    @Test
    public void plansScreenShowsStoredPricesAndBuysTheChosenPlan() throws Exception {
        SettingsTest.logInFreshUser();
        // Plus is priced in rupees and basic in euros, so each page's currency formatting is
        // checked on its own.
        PlayStore store = new PlayStore().listAll("INR", "EUR");
        store.install();
        // The listings are also saved as preferences, as an earlier start would have stored them,
        // so prices can show when the pages are first laid out.
        store.saveListings();
        // The pos extra of 1 opens the pager on its second page.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class).putExtra("pos", 1)).setup().get();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        View basic = plans(screen, 1);
        // Basic is listed in EUR at 9.99 for one month and shows as €9.99/mo.
        assertEquals("€9.99/mo", text(basic, R.id.tvChargeMo1));
        assertEquals(View.GONE, basic.findViewById(R.id.tvSwipeAround).getVisibility());
        View plus = plans(screen, 2);
        assertEquals("₹499.00/mo", text(plus, R.id.tvChargeMo1));
        // A longer plan's monthly rate is its total divided by its months: 1197 over 3 gives
        // 399.00, and 1794 over 6 gives 299.00.
        assertEquals("₹399.00/mo", text(plus, R.id.tvChargeMo3));
        // The three-month total is shown as listed, without dividing by months.
        assertEquals("₹1197.00", text(plus, R.id.tvCharge3));
        assertEquals("₹299.00/mo", text(plus, R.id.tvChargeMo6));
        // Before any row is picked, the trial shown is the one-month plan's P1W, read as 7 DAY.
        assertEquals("7 DAY", text(plus, R.id.tvTrialDay));

        // Picking the three-month row selects it alone and switches the summary and trial to that
        // plan.
        plus.findViewById(R.id.ll3).performClick();
        assertTrue(plus.findViewById(R.id.ll3).isSelected());
        assertFalse(plus.findViewById(R.id.ll1).isSelected() || plus.findViewById(R.id.ll6).isSelected());
        assertEquals("₹399.00/mo billed quartely after trial ends", text(plus, R.id.tvCharge));
        // P1W3D counts as 7 plus 3 days, giving 10 DAY.
        assertEquals("10 DAY", text(plus, R.id.tvTrialDay));
        // Waits for the billing processor to bind PlayStore before buying.
        waitFor(() -> screen.getBillingProcessor().isInitialized());
        plus.findViewById(R.id.btnContinue).performClick();
        // PlayStore records each buy as sku:type, so exactly one three-month plus subscription was
        // asked for.
        assertEquals("[plus_3_month:subs]", store.buyRequests.toString());
        // The buy intent from getBuyIntent is launched as an intent sender with request code
        // 32459.
        assertEquals(32459, shadowOf(screen).getLastIntentSenderRequest().requestCode);

        // Billing tells the app the purchase is complete
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("purchase_completed"));
        // Idling the main looper delivers the local broadcast, after which the screen finishes
        // with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void billingAtStartStoresListingsAndReportsTheOwnedPlan() throws Exception {
        SettingsTest.logInFreshUser();
        Context app = RuntimeEnvironment.getApplication();
        String userId = AppExtensionsKt.getStringPref(app, "userId", "");
        PlayStore store = new PlayStore().listAll("INR", "EUR");
        // PlayStore will report plus_3_month as owned when subscriptions are queried.
        store.owned.add("plus_3_month");
        store.install();
        // MainActivity starts billing on launch, which saves the fetched listings to preferences
        // and reports the owned plan to the server.
        Robolectric.buildActivity(MainActivity.class).setup();

        // The server records a plan as package/months, here plus/3.
        waitFor(() -> "plus/3".equals(server.planOf(userId)));
        // A non-empty plus_6_month preference shows that the listings were fetched and saved.
        waitFor(() -> !AppExtensionsKt.getStringPref(app, "plus_6_month", "").isEmpty());
        assertTrue(AppUtils.INSTANCE.isSubscribed(app));
        assertTrue(AppUtils.INSTANCE.isPlusUser(app));
        SkuDetails listing = new Gson().fromJson(AppExtensionsKt.getStringPref(app, "plus_6_month", ""), SkuDetails.class);
        assertEquals("INR", listing.currency);
        // 1794 was listed as 1794000000 micros and reads back as 1794.0.
        assertEquals(1794.0, listing.priceValue, 0.001);
    }

    @Test
    public void anOwnedPlanFoundOnThePlansScreenClosesIt() throws Exception {
        SettingsTest.logInFreshUser();
        Context app = RuntimeEnvironment.getApplication();
        String userId = AppExtensionsKt.getStringPref(app, "userId", "");
        // Only ownership matters in this test, so both plan types use the same currency.
        PlayStore store = new PlayStore().listAll("USD", "USD");
        store.owned.add("basic_6_month");
        store.install();
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();

        // Once the screen finds basic_6_month owned it closes with RESULT_OK. That can take a
        // moment, hence the wait.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(AppUtils.INSTANCE.isSubscribed(app));
        // A basic plan counts as subscribed but not as plus.
        assertFalse(AppUtils.INSTANCE.isPlusUser(app));
        waitFor(() -> "basic/6".equals(server.planOf(userId)));
    }

    @Test
    public void withoutAnOwnedPlanTheUserIsUnsubscribedHereAndOnTheServer() throws Exception {
        SettingsTest.logInFreshUser();
        Context app = RuntimeEnvironment.getApplication();
        String userId = AppExtensionsKt.getStringPref(app, "userId", "");
        // The server and the local flag are first given a one-month plus subscription, so there is
        // something for billing to undo.
        post("addSubscription", "userId", userId, "sessionId",
                AppExtensionsKt.getStringPref(app, "sessionId", ""), "packeage", "plus", "packeageValidFor", "1");
        AppExtensionsKt.setPref(app, "is_subscribed", true);
        // No store on this host: billing answers unpaid
        Robolectric.buildActivity(MainActivity.class).setup();

        // With no owned plan found, the app clears the server's plan to the empty string and drops
        // the local flag.
        waitFor(() -> "".equals(server.planOf(userId)));
        assertFalse(AppUtils.INSTANCE.isSubscribed(app));
    }

    @Test
    public void freeAccessFromTheServerMakesUsersPlusWithoutBilling() throws Exception {
        // The setting is reset in finally, so later tests never see free access, even when an
        // assertion fails.
        server.setSetting("is_free_subscription", "1");
        try {
            SettingsTest.logInFreshUser();
            Context app = RuntimeEnvironment.getApplication();
            String userId = AppExtensionsKt.getStringPref(app, "userId", "");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            // Free access is recorded on the server as free/0.
            waitFor(() -> "free/0".equals(server.planOf(userId)));
            assertTrue(AppUtils.INSTANCE.isSubscribed(app));
            assertTrue(AppUtils.INSTANCE.isPlusUser(app));
            // No billing processor is created when access is free.
            assertNull(main.getBillingProcessor());
        } finally {
            server.setSetting("is_free_subscription", "0");
        }
    }

    @Test
    public void aPurchaseTheAppKeyCannotVerifyDoesNotSubscribe() throws Exception {
        SettingsTest.logInFreshUser();
        Context app = RuntimeEnvironment.getApplication();
        PlayStore store = new PlayStore().listAll("USD", "USD");
        store.install();
        // The screen opens on its first page, the basic plans, and buys the one-month plan by
        // default.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        waitFor(() -> screen.getBillingProcessor().isInitialized());
        plans(screen, 1).findViewById(R.id.btnContinue).performClick();
        assertEquals("[basic_1_month:subs]", store.buyRequests.toString());

        // The purchase data is well formed for this package, but the signature is a fixed string
        // the app's key cannot verify.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", store.purchase("basic_1_month", app.getPackageName()))
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IHNvbWVvbmUgZWxzZQ==");
        // The result is delivered by hand with the same request code the buy intent was launched
        // with.
        screen.onActivityResult(32459, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // A purchase that fails verification leaves the screen open, and neither the processor nor
        // the app's flag records a subscription.
        assertFalse(screen.isFinishing());
        assertFalse(screen.getBillingProcessor().isSubscribed("basic_1_month"));
        assertFalse(AppUtils.INSTANCE.isSubscribed(app));
    }

    @Test
    public void eachPlanRowShowsItsOwnTrialAndUnknownCurrenciesShowDollars() throws Exception {
        SettingsTest.logInFreshUser();
        // XYZ is not a currency the app recognises, so basic prices show with a dollar sign.
        PlayStore store = new PlayStore().listAll("INR", "XYZ");
        // Listing a SKU again overwrites its LinkedHashMap entry in place: basic_1_month loses its
        // trial and basic_3_month gets a five-day one.
        store.list("basic_1_month", "XYZ", 9.99, "");
        store.list("basic_3_month", "XYZ", 26.97, "P5D");
        store.saveListings();
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        View basic = plans(screen, 1);
        assertEquals("$9.99/mo", text(basic, R.id.tvChargeMo1));
        // With no trial on the default one-month row, the trial block is hidden.
        assertEquals(View.GONE, basic.findViewById(R.id.llTrial).getVisibility());
        basic.findViewById(R.id.ll3).performClick();
        assertEquals(View.VISIBLE, basic.findViewById(R.id.llTrial).getVisibility());
        // P5D reads as 5 DAY.
        assertEquals("5 DAY", text(basic, R.id.tvTrialDay));
        basic.findViewById(R.id.ll6).performClick();
        // The six-month row has no trial either, so the block hides again.
        assertEquals(View.GONE, basic.findViewById(R.id.llTrial).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** The view of the plans page of the given type (1 basic, 2 plus). */
    static View plans(SubscriptionActivity screen, int type) {
        // Pages are found among the fragment manager's fragments by their type, so a page must
        // already be created to be read.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubscriptionFragment && ((SubscriptionFragment) fragment).getType() == type) {
                return fragment.getView();
            }
        }
        // A page that is missing fails the test with the type that was asked for.
        throw new AssertionError("no plans page of type " + type);
    }

    static String text(View page, int id) {
        // The cast requires the id to name a TextView on the page.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The Play store's billing service as the billing library binds it: subscription listings,
     * the subscriptions the user owns, and the purchases asked for.
     */
    static final class PlayStore extends IInAppBillingService.Stub {
        /**
         * Keyed by SKU, holding the JSON text getSkuDetails returns. Insertion order is kept, and
         * listing a SKU again replaces its entry.
         */
        final Map<String, String> listings = new LinkedHashMap<>();
        /**
         * SKUs that getPurchases reports as owned subscriptions, in the order they were added.
         */
        final List<String> owned = new ArrayList<>();
        /**
         * Every getBuyIntent call, recorded in order as sku:type.
         */
        final List<String> buyRequests = new ArrayList<>();

        /** Plus plans at 499, 1197 and 1794; basic at 9.99, 26.97 and 47.94; trials P1W, P1W3D, none. */
        PlayStore listAll(String plusCurrency, String basicCurrency) {
            list("plus_1_month", plusCurrency, 499, "P1W");
            list("plus_3_month", plusCurrency, 1197, "P1W3D");
            list("plus_6_month", plusCurrency, 1794, "");
            list("basic_1_month", basicCurrency, 9.99, "P1W");
            list("basic_3_month", basicCurrency, 26.97, "P1W3D");
            list("basic_6_month", basicCurrency, 47.94, "");
            return this;
        }

        void list(String sku, String currency, double price, String trial) {
            // The price becomes micros (9.99 gives 9990000), and the period comes from the middle
            // part of the SKU, so basic_3_month gets P3M.
            listings.put(sku, "{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price_currency_code\":\"" + currency
                    + "\",\"price_amount_micros\":" + Math.round(price * 1e6) + ",\"subscriptionPeriod\":\"P"
                    + sku.split("_")[1] + "M\",\"freeTrialPeriod\":\"" + trial + "\"}");
        }

        /** The store listings as billing stored them at an earlier start. */
        void saveListings() throws Exception {
            // Each listing is parsed into SkuDetails and stored under its SKU as Gson JSON, the
            // same form tests read back from preferences.
            for (Map.Entry<String, String> listing : listings.entrySet()) {
                AppUtils.INSTANCE.savePreference(RuntimeEnvironment.getApplication(), listing.getKey(),
                        new Gson().toJson(new SkuDetails(new JSONObject(listing.getValue()))));
            }
        }

        /** Makes this the service the billing library binds to. */
        void install() {
            // The action and package match the bind intent the billing library sends, so binding
            // it hands back this stub.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "InAppBillingService"), this);
        }

        String purchase(String sku, String packageName) {
            // Order id and token are built from the SKU, and purchaseTime is the current time, so
            // each call yields a fresh record.
            return "{\"orderId\":\"GPA.3301-" + sku + "\",\"packageName\":\"" + packageName + "\",\"productId\":\""
                    + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\",\"autoRenewing\":true}";
        }

        private static Bundle answer(int code) {
            Bundle bundle = new Bundle();
            // Every Bundle answer carries its result under RESPONSE_CODE.
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always answers 0, whatever the version, package or type.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle query) {
            ArrayList<String> found = new ArrayList<>();
            // Only requested SKUs that are listed are returned; unknown ones are skipped, and an
            // empty DETAILS_LIST results when none match.
            for (String sku : query.getStringArrayList("ITEM_ID_LIST")) {
                if (listings.containsKey(sku)) found.add(listings.get(sku));
            }
            Bundle bundle = answer(0);
            bundle.putStringArrayList("DETAILS_LIST", found);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // The request is recorded before answering, and the buy tests assert on this record.
            buyRequests.add(sku + ":" + type);
            Bundle bundle = answer(0);
            // The buy intent is an immutable pending intent for the purchase action.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            // Only subscription queries see the owned SKUs; any other type gets two empty lists.
            if ("subs".equals(type)) {
                for (String sku : owned) {
                    data.add(purchase(sku, packageName));
                    // Each owned purchase gets an empty signature, which keeps the data and
                    // signature lists the same length.
                    signatures.add("");
                }
            }
            Bundle bundle = answer(0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String token) {
            // Consuming always answers 8, whatever the token.
            return 8;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return 0;
        }

        /**
         * This and the remaining calls answer 3 for any arguments.
         */
        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> old, String sku, String type, String payload) {
            return answer(3);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extra) {
            return answer(3);
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extra) {
            return answer(3);
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extra) {
            return 3;
        }
    }
}
