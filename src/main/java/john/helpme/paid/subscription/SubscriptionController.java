/*
 * Decides whether the user holds one of three subscription SKUs through the Play Billing client
 * and reports the answer to a SubscriptionCallback. checkSubscription connects the shared static
 * client if needed and queries owned subscriptions. It then either confirms ownership or shows a
 * dialog offering the three plans, and a purchase made from that dialog comes back through
 * onPurchasesUpdated. Each outcome that reaches the callback also ends the connection and sets the
 * static client to null, so the next check builds a fresh one. A confirmed subscription is cached
 * in "HelpMeMobilePrefs" as the fallback when the billing service disconnects, and valid purchases
 * are passed to DataCollection for logging.
 */
package john.helpme.paid.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Arrays;
import java.util.List;

import john.helpme.paid.R;
import john.helpme.paid.email_collection.DataCollection;

public class SubscriptionController implements PurchasesUpdatedListener {
    private static final String SUB_SKU_MONTHLY = "helpme_mobile_subscription";
    private static final String SUB_SKU_SIX_MONTH = "helpme_mobile_subscription_six_months";
    private static final String SUB_SKU_ANNUAL = "helpme_mobile_subscription_annual";
    /**
     * isValid accepts a purchase only when its SKU is one of these three.
     */
    private static final List<String> all_subs = Arrays.asList(SUB_SKU_MONTHLY, SUB_SKU_SIX_MONTH, SUB_SKU_ANNUAL);
    Runnable thenDo; //this is called once the subscription is completed (after the dialog behaviour is finished)
    /**
     * Preference key for the cached ownership flag; this class only writes true to it, in
     * subscriptionOwned.
     */
    private String SUB_ACTIVE = "_s_a_";
    /**
     * Static, so all instances share one client. Its listener is the instance that built it, and
     * that instance receives onPurchasesUpdated.
     */
    private static BillingClient billing;
    private final Context context;
    private final SubscriptionCallback callback;
    /**
     * Null until a check finishes, then true or false; hasSubscription treats null as false.
     */
    private Boolean activeSubscription = null;

    public SubscriptionController(Context context, SubscriptionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public boolean hasSubscription() {
        return (activeSubscription !=null && activeSubscription);
    }

    public void checkSubscription(Runnable thenDo) {
        this.thenDo = thenDo;

        // endBilling sets the client to null, so after any earlier outcome a new client is built
        // here with this instance as listener.
        if (billing == null) {
            billing = BillingClient.newBuilder(context).setListener(this).build();
        }
        if (billing.isReady()) {
            subscriptionActive();
        } else {
            billing.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    Log.d(getClass().getCanonicalName(), "Billing setup response " + responseCode);
                    // Only an OK setup continues; other response codes stop here without calling
                    // the callback.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        subscriptionActive();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // On disconnection the cached flag is used instead of a store query.
                    checkForCachedSubscription();
                }
            });
        }
    }

    private void subscriptionActive() {
        boolean hasSubscription = false;
        // Every valid owned purchase goes to DataCollection, which logs it only when its state
        // differs from the saved one.
        for (Purchase purchase : billing.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList()) {
            if (isValid(purchase)) {
                activeSubscription = true;
                hasSubscription = true;
                DataCollection.submitPurchaseUpdate(context, purchase);

            }
        }

        if (hasSubscription) {
            subscriptionOwned();
        } else {
            // With no owned subscription the plans are offered, and the callback waits for the
            // dialog's outcome.
            showSubscriptionDialog();
        }
    }

    private boolean isValid(Purchase purchase) {
        if (purchase == null) {
            return false;
        } else if(purchase.getSku() == null){
            return false;
        } else {

            return  all_subs.contains(purchase.getSku());
        }
    }

    private void showSubscriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Subscription");
        View view = LayoutInflater.from(context).inflate(R.layout.subscription_dialog, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        Button buttonMonthly = (Button) view.findViewById(R.id.monthly_sub);
        buttonMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(SUB_SKU_MONTHLY);
                // The purchase result arrives through onPurchasesUpdated, not through this dialog,
                // so the dialog can close once the flow is launched.
                dialog.dismiss();
            }
        });

        Button buttonSixMonth = (Button) view.findViewById(R.id.six_month_sub);
        buttonSixMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(SUB_SKU_SIX_MONTH);
                dialog.dismiss();
            }
        });

        Button buttonAnnual = (Button) view.findViewById(R.id.anual_sub);
        buttonAnnual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(SUB_SKU_ANNUAL);
                dialog.dismiss();
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling reports not subscribed and ends billing; thenDo is not run.
                buyError();
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void buySubscription(String SUB_SKU) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(SUB_SKU).setType(BillingClient.SkuType.SUBS).build();
        // The cast requires the controller to have been built with an Activity context; any other
        // Context throws ClassCastException here.
        int responseCode = billing.launchBillingFlow((Activity) context, params);
        Log.d(getClass().getCanonicalName(), "Sub response code: " + responseCode);
    }

    private void buyError() {
        callback.updated(false); //did not complete subscription
        endBilling();
        activeSubscription = false;
    }

    private void subscriptionOwned() {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = save.edit();
        // Cached so checkForCachedSubscription can still report ownership when the billing service
        // disconnects.
        editor.putBoolean(SUB_ACTIVE, true);
        editor.apply();

        callback.updated(true);//completed subscription
        endBilling();
        activeSubscription = true;
        // thenDo runs only on this path, after the callback has reported true.
        if (thenDo!=null) {
            thenDo.run();
        }

    }

    private void checkForCachedSubscription() {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);

        // A cached true is reported as subscribed without consulting the store; with no cached
        // flag the user is reported as not subscribed.
        if (save.getBoolean(SUB_ACTIVE, false)) {
            activeSubscription = true;
            callback.updated(true); //assume subscription still owned on error
        } else {
            activeSubscription = false;
            callback.updated(false); //no cached subscription
        }
        endBilling();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // A null list or any non-OK code, including a user cancel, goes to buyError.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            boolean foundValidSubscription = false;
            //purchase successfully
            for (Purchase purchase : purchases) {
                if (!foundValidSubscription) { // once we find a valid subscription we can ignore the other found subs
                    if (isValid(purchase)) {
                        foundValidSubscription = true;
                        // subscriptionOwned runs before the purchase is logged, so thenDo has
                        // already run when DataCollection receives it.
                        subscriptionOwned();
                        DataCollection.submitPurchaseUpdate(context, purchase);
                    }
                }
            }
            // Reports not subscribed and ends billing, with the same effects as buyError.
            if (!foundValidSubscription) { // no valid subscription in the update
                callback.updated(false);
                activeSubscription = false;
                endBilling();
            }
        } else {
            buyError();
        }
    }

    private void endBilling() {
        // The null check lets several outcome paths call this when no client is live.
        if (billing != null) {
            billing.endConnection();
            billing = null;
        }
    }

    /**
     * Receives true when a subscription is confirmed or found in the cache, and false on cancel,
     * on a failed purchase, or when no valid SKU is found.
     */
    public static abstract class SubscriptionCallback {
        public abstract void updated(boolean subscribed);
    }
}
