/*
 * Base for the MainActivity tests. Before each test it resets the static state that would
 * otherwise carry over between tests run in one JVM. Its seeding helpers set preferences, owned
 * purchases and contacts with commit, so the values are stored before start() reads them. Its
 * driving helpers idle the main looper, so posted work has run before a test reads dialogs, sent
 * texts, simulated locations or stored documents.
 */
package john.helpme.paid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import john.helpme.paid.subscription.SubscriptionController;

/** Starts MainActivity as Android does, on a process whose static state is reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * MONTHLY is the product id that own() registers as the monthly plan. DAY is 24*60*60*1000 =
     * 86,400,000 ms and is used to back-date purchase times.
     */
    static final String MONTHLY = "helpme_mobile_subscription";
    static final long DAY = 24L * 60 * 60 * 1000;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        // Statics survive from one test to the next in the same JVM, so each is put back to its
        // start value. BillingClient goes back to no purchases and a reachable service, and the
        // last sent text is cleared so a test's assertNull sees only its own sends.
        MainActivity._controllerInstance = null;
        MainActivity.location = null;
        setStatic(MainActivity.class, "alertSent", false);
        setStatic(MainActivity.class, "sendAlertOnLocation", false);
        setStatic(SubscriptionController.class, "billing", null);
        BillingClient.ownedPurchases.clear();
        BillingClient.serviceConnected = true;
        sms().clearLastSentTextMessageParams();
    }

    /**
     * Private statics need setAccessible before set, and the null target is ignored for a static
     * field. A renamed field throws NoSuchFieldException and fails every test.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** As after the email dialog was answered on an earlier start. */
    static void emailSubmitted() {
        prefs(MainActivity.HELP_ME_PREFS).edit().putBoolean("email_submitted", true).putString("email", "anna@example.org").commit();
    }

    /**
     * Adds a purchase built from JSON: own(MONTHLY, 1, 5) gives
     * {"productId":"helpme_mobile_subscription","purchaseState":1,"purchaseTime":5}.
     * queryPurchases copies the list when asked, so call this before start() or restart().
     */
    static void own(String sku, int state, long time) throws Exception {
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseTime\":" + time + "}"));
    }

    /**
     * Stores the numbers under 1-based keys in the "help" preferences: contacts("a", "b") writes
     * contact1=a, name1=Name 1, contact2=b and name2=Name 2.
     */
    static void contacts(String... numbers) {
        SharedPreferences.Editor editor = prefs("help").edit();
        for (int i = 0; i < numbers.length; i++)
            editor.putString("contact" + (i + 1), numbers[i]).putString("name" + (i + 1), "Name " + (i + 1));
        editor.commit();
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(new MainActivity().requiredPermissions);
    }

    MainActivity start() {
        return start(new Intent(app(), MainActivity.class));
    }

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs what those steps posted, such as dialogs, before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity = controller.get();
    }

    /** Destroys the running activity and starts it again in the same process. */
    MainActivity restart() {
        controller.pause().stop().destroy();
        // Clears the dialogs recorded so far, so dialog() cannot return one left by the destroyed
        // activity. Statics are not reset, as in the same process.
        ShadowDialog.reset();
        return start();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one was dismissed, so tests can assertNull.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    static ShadowLocationManager locations() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        locations().simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    static List<Map<String, Object>> documents(String collection) {
        return FirebaseFirestore.getInstance().collection(collection).documents();
    }
}
