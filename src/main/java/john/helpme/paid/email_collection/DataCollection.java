/*
 * Keeps the user's email, latest purchase state and trial start time in the "HelpMeMobilePrefs"
 * preferences, and sends email and purchase records to two Firestore collections. Every preference
 * read or write goes through the static context field. submitToServer, submitPurchaseUpdate and
 * emailNotSent set that field, so one of them must run before getSubscriptionStatus or the private
 * helpers. submitPurchaseUpdate compares the incoming purchase state with the saved one. Only when
 * they differ does it log the purchase remotely with the saved email and save the new state, which
 * also fixes the trial start time the first time. getRemainingTrialDays then counts down from that
 * stored time.
 */
package john.helpme.paid.email_collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import john.helpme.paid.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCollection {
    /**
     * Equals the purchase state that getStateString labels "Free-Trial".
     */
    public static final int FREE_TRIAL = 2;
    public static final String EMAIL_SENT_PROPERTY = "email_submitted";
    private static final String PURCHASE_STATE_PROPERTY = "purchase_state";
    private static final String EMAIL_PROPERTY = "email";
    private static final long TRIAL_LENGTH_DAYS = 7;
    /**
     * Preference key holding the trial start in epoch milliseconds; checkTrialStartDate writes it
     * and getTrialStartDate reads it.
     */
    private static String TRIAL_START_TIME = "etf_start";
    /**
     * Shared by every static method here and holds whichever Context was passed most recently.
     */
    static Context context;

    public static void submitToServer(Context con, String email, String id) {
        // Set first because markEmailAsSent reads preferences through this shared field.
        context = con;
        try {
            updateDatabase(email, id);
        } catch (IOException | InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        // Runs even when updateDatabase threw, so the flag and email are saved whatever the remote
        // outcome was.
        markEmailAsSent(email); //email_collection has been sent to the server
    }

    private static void markEmailAsSent(String email) {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = save.edit();
        // emailNotSent reads this flag, and getSavedEmail later reads the email to tag purchase
        // records.
        editor.putBoolean(EMAIL_SENT_PROPERTY, true);
        editor.putString(EMAIL_PROPERTY, email);
        // apply() writes to disk asynchronously, but reads from the same preferences see the new
        // values at once.
        editor.apply();
    }

    private static void updateDatabase(String email, String id) throws IOException, InterruptedException, ExecutionException {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference subs = db.collection("user_emails");

        //Submit details
        Map<String, Object> dataToSave = new HashMap<>();
        dataToSave.put("Email", email);
        dataToSave.put("Identifier", id);

        // add() creates a document with a generated ID and returns a Task that is not waited on,
        // so this method returns before Firestore confirms the write.
        subs.add(dataToSave);
    }

    public static void submitPurchaseUpdate(Context con, Purchase purchase) {
        context = con;
        try {
            String jsonText = purchase.getOriginalJson();
            JSONObject purchaseData = new JSONObject(jsonText);
            // getInt and getLong throw JSONException when a key is missing or not numeric; the
            // catch below logs it, and nothing is submitted or saved.
            int currentPurchaseState = purchaseData.getInt("purchaseState");
            long purchaseTime = purchaseData.getLong("purchaseTime");
            // The saved state defaults to -1, so the first purchase always differs. For example,
            // saved -1 and state 1 submits "Subscribed" and saves 1, while a later call with state
            // 1 does nothing.
            if (getSavedState() != currentPurchaseState) {
                submitUpdate(jsonText, getStateString(currentPurchaseState), purchaseTime);
                // Saving the state here also records the trial start on the first change, through
                // checkTrialStartDate.
                saveSate(currentPurchaseState, purchaseTime);
            }
        } catch (JSONException e) {
            Log.d("EmailCollection", "there was an error submitting purchase update");
            e.printStackTrace();
        }
    }

    private static void submitUpdate(String jsonData, String purchaseState, Long purchaseTime) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference subs = db.collection("user_purchase_log");

        // Falls back to "email-not-found" when markEmailAsSent has not stored an email.
        String email = getSavedEmail();
        String id = Device.getUniqueID(context);

        //Submit details
        Map<String, Object> dataToSave = new HashMap<>();
        dataToSave.put("Email", email);
        dataToSave.put("Identifier", id);
        dataToSave.put("Purchase-State", purchaseState);
        dataToSave.put("Purchase-Time", getTimeString(purchaseTime));

        // The raw purchase JSON is stored as well, so the record keeps fields beyond state and
        // time.
        dataToSave.put("Purchase-all-data", jsonData);

        subs.add(dataToSave);
    }

    private static void checkTrialStartDate(Long time) {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);
        //if trial start date is missing then we need to set it. This means the subscription started
        if (!save.contains(TRIAL_START_TIME)) {
            SharedPreferences.Editor editor = save.edit();
            editor.putLong(TRIAL_START_TIME, time);
            editor.apply();
        }
    }

    public static Date getTrialStartDate(Context context) {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);

        // Without a stored start the current time is returned, which makes getRemainingTrialDays
        // yield the full TRIAL_LENGTH_DAYS.
        if (save.contains(TRIAL_START_TIME)) {
            long trialStartTime = save.getLong(TRIAL_START_TIME, 0L);
            return new Date(trialStartTime);
        } else {
            return new Date();
        }
    }

    public static int getRemainingTrialDays(Context context) {
        Date startDate = getTrialStartDate(context);
        Date currentDate = new Date();

        long diff = (currentDate.getTime() - startDate.getTime());

        // toDays truncates, so a start 3.5 days ago gives 3 and returns 4. After 10 days the
        // result is -3, because nothing clamps it at zero.
        return (int) (TRIAL_LENGTH_DAYS - TimeUnit.MILLISECONDS.toDays(diff));
    }

    private static Object getTimeString(Long purchaseTime) {
        // Both null and 0 give "unknown". The formatter uses the device's default locale and time
        // zone.
        if (purchaseTime != null && purchaseTime != 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
            return simpleDateFormat.format(new Date(purchaseTime));
        }
        return "unknown";
    }

    private static String getSavedEmail() {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);
        return save.getString(EMAIL_PROPERTY, "email-not-found");
    }

    private static int getSavedState() {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);
        return save.getInt(PURCHASE_STATE_PROPERTY, -1); //unspecified state
    }

    /**
     * Stores the new state and hands the purchase time to checkTrialStartDate, which keeps the
     * first time it sees.
     */
    private static void saveSate(int newState, long time) {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = save.edit();
        editor.putInt(PURCHASE_STATE_PROPERTY, newState);
        editor.apply();
        checkTrialStartDate(time);
    }

    public static boolean emailNotSent(Context context) {
        // Also sets the shared context, so getSubscriptionStatus works once this has been called.
        DataCollection.context = context;
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);
        return !save.getBoolean(DataCollection.EMAIL_SENT_PROPERTY, false); //email_collection has not been sent to the server
    }

    public static int getSubscriptionStatus() {
        SharedPreferences save = context.getSharedPreferences("HelpMeMobilePrefs", Context.MODE_PRIVATE);
        // Returns -1 until submitPurchaseUpdate has saved a state, and reads through the shared
        // context, which must already be set.
        return save.getInt(PURCHASE_STATE_PROPERTY, -1);
    }

    /**
     * Maps the purchaseState integer to the label stored in the purchase log; any other value,
     * including -1, gives "Unknown".
     */
    private static String getStateString(int state) {
        switch (state) {
            case 0:
                return "Purchase-pending";
            case 1:
                return "Subscribed";
            case 2:
                return "Free-Trial";
            default:
                return "Unknown";
        }
    }
}
