/*
 * Tests the subscription offer and status shown on a start after the email was given. Cancelling,
 * or choosing an unpaid plan, disables the app. An owned monthly purchase shows the trial or
 * active status and is logged with this device. A lost billing service falls back on what an
 * earlier start kept.
 */
package john.helpme.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import john.helpme.paid.email_collection.EmailCollection;

public class SubscriptionTest extends AppTest {
    /**
     * The disabled state: a fixed title, a body asking to restart and subscribe, and the button
     * that reopens the offer.
     */
    private void assertDisabled() {
        assertEquals("NO SUBSCRIPTION - APP DISABLED", text(R.id.statusTitle));
        assertTrue(text(R.id.statusBody).startsWith("Restart the App, and SUBSCRIBE"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscriptionButton).getVisibility());
    }

    @Test
    public void laterStartOffersPlansAndCancelDisablesTheApp() {
        emailSubmitted();
        start();
        // With the email already given, the email dialog is never shown on this start.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof EmailCollection);
        Dialog offer = dialog();
        assertEquals("Subscription", title(offer));
        for (int plan : new int[]{R.id.monthly_sub, R.id.six_month_sub, R.id.anual_sub})
            assertEquals(View.VISIBLE, offer.findViewById(plan).getVisibility());
        click(offer, R.id.cancel);
        assertFalse(offer.isShowing());
        assertDisabled();

        activity.findViewById(R.id.subscriptionButton).performClick();
        // The button opens a new offer dialog rather than showing the cancelled one again.
        assertNotSame(offer, dialog());
        assertEquals("Subscription", title(dialog()));
    }

    @Test
    public void unpaidPlanDisablesApp() {
        emailSubmitted();
        start();
        int logged = documents("user_purchase_log").size();
        // Choosing a plan starts the billing flow, which BillingClient answers with
        // BILLING_UNAVAILABLE and no purchase, so nothing is logged.
        click(dialog(), R.id.monthly_sub);
        assertNull(dialog());
        assertDisabled();
        assertEquals(logged, documents("user_purchase_log").size());
    }

    @Test
    public void ownedSubscriptionStartsTheTrialAndIsLoggedOnce() throws Exception {
        emailSubmitted();
        long now = System.currentTimeMillis();
        own(MONTHLY, 1, now);
        int logged = documents("user_purchase_log").size();
        start();
        assertNull(dialog());
        // A purchase made now gives 7 days left, no offer appears and the subscribe button is
        // hidden.
        assertEquals("Free Trial Period Days Left = 7", text(R.id.statusTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.subscriptionButton).getVisibility());

        assertEquals(logged + 1, documents("user_purchase_log").size());
        Map<String, Object> doc = documents("user_purchase_log").get(logged);
        assertEquals("anna@example.org", doc.get("Email"));
        assertEquals(Device.getUniqueID(activity), doc.get("Identifier"));
        assertEquals("Subscribed", doc.get("Purchase-State"));
        // The purchase time is filled in, and the full purchase JSON is kept so its productId can
        // be read back.
        assertFalse("unknown".equals(doc.get("Purchase-Time")));
        assertEquals(MONTHLY, new JSONObject((String) doc.get("Purchase-all-data")).getString("productId"));

        // Restarting with the same purchase adds no second log entry.
        restart();
        assertEquals(logged + 1, documents("user_purchase_log").size());
    }

    @Test
    public void trialStartIsKeptFromTheFirstPurchase() throws Exception {
        emailSubmitted();
        // A purchase dated 30 days back shows the plain active status, with the trial title
        // hidden.
        own(MONTHLY, 0, System.currentTimeMillis() - 30 * DAY);
        int logged = documents("user_purchase_log").size();
        start();
        assertEquals("Subscription active", text(R.id.statusBody));
        assertEquals(View.GONE, activity.findViewById(R.id.statusTitle).getVisibility());

        BillingClient.ownedPurchases.clear();
        // A newer purchase is logged as a second entry, yet the status stays active rather than
        // starting a new 7-day trial, so the trial runs from the first purchase.
        own(MONTHLY, 1, System.currentTimeMillis());
        restart();
        assertEquals(logged + 2, documents("user_purchase_log").size());
        assertEquals("Subscribed", documents("user_purchase_log").get(logged + 1).get("Purchase-State"));
        assertEquals("Subscription active", text(R.id.statusBody));
    }

    @Test
    public void unknownProductDoesNotCount() throws Exception {
        emailSubmitted();
        own("some_other_product", 1, System.currentTimeMillis());
        start();
        assertEquals("Subscription", title(dialog()));
    }

    @Test
    public void lostBillingServiceAnswersFromTheCachedSubscription() throws Exception {
        emailSubmitted();
        // With the service lost there is no offer and no purchase, so the app shows as disabled.
        BillingClient.serviceConnected = false;
        start();
        assertNull(dialog());
        assertDisabled();

        BillingClient.serviceConnected = true;
        own(MONTHLY, 1, System.currentTimeMillis());
        restart();
        // The second restart has neither purchases nor a service, so the 7-day trial it shows can
        // only come from what the connected start before it kept.
        BillingClient.ownedPurchases.clear();
        BillingClient.serviceConnected = false;
        restart();
        assertEquals("Free Trial Period Days Left = 7", text(R.id.statusTitle));
    }
}
