/*
 * Sends an alert SMS to each saved emergency contact and, when the user has enabled it, places a
 * phone call to the first one. getHelp reads up to three numbers from the "help" preferences and
 * texts each a message, adding a map link when a location is known. It then may start the call and
 * reports the outcome through a HelpUpdate callback. The call setting lives in the same
 * preferences under "open_call_enabled".
 */
package john.helpme.paid.help_controller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class HelpController {

    /**
     * Callback through which getHelp reports a short status message to its caller.
     */
    public static abstract class HelpUpdate {
        public abstract void statusUpdate(String msg);
    }

    public static void getHelp(Location location, Context context, HelpUpdate notification) {

        List<String> contacts = getContacts(context);

        // With no contacts nothing is sent, and the caller gets the failure both as a status and
        // as a toast.
        if (contacts.isEmpty()) {
            String toast = "ALERT NOT SENT! NO CONTACTS FOUND!";
            notification.statusUpdate(toast);
            Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
        } else {
            for (String contact : contacts) {
                sendText(contact, location);
            }
            if (HelpController.callEnabled(context)) {
                openCall(context, contacts);
            }

            // A null location still sends the texts, with wording saying the location will follow,
            // and the status reflects that.
            if (location == null) {
                notification.statusUpdate("ALERT SENT! Will send follow up message with location.");
            } else {
                notification.statusUpdate("ALERT SENT!");
            }
        }
    }

    private static List<String> getContacts(Context context) {
        SharedPreferences save = context.getSharedPreferences("help", Context.MODE_PRIVATE);
        List<String> contacts = new ArrayList<>();
        // Checks keys contact1 to contact3 in that order and skips missing ones, so list order
        // decides which contact openCall dials.
        for (int i = 1; i < 4; i++) {
            if (save.contains("contact" + i)) {
                contacts.add(save.getString("contact" + i, ""));
            }
        }
        return contacts;
    }

    private static void sendText(String number, Location location) {

        SmsManager smsManager = SmsManager.getDefault();
        try {
            String message = "I have activated my HelpMe application. ";

            if (location!=null) {
                // Latitude and longitude are appended as a query, e.g. ?q=10.5,-20.25.
                message = message + "My location is http://maps.google.com/?q="+location.getLatitude()+","+location.getLongitude();
            } else {
                message = message + "My location is being found, it will be sent when it is available.";
            }

            smsManager.sendTextMessage(number, null, message, null, null);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

    }

    public static boolean callEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("help", Context.MODE_PRIVATE);
        return preferences.getBoolean("open_call_enabled", false);
    }

    public static void setCallEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("help", Context.MODE_PRIVATE);
        // commit() writes to disk before returning, unlike apply().
        preferences.edit().putBoolean("open_call_enabled", enabled).commit();
    }

    private static void openCall(Context context, List<String> contacts) {
        if (contacts.isEmpty()) {
            //no contact first so nothing to do
            return;
        }

        String number = contacts.get(0);//first contact do call

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));

        // Without CALL_PHONE permission the call is skipped silently; by then the texts have
        // already been sent.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        context.startActivity(intent);
    }
}
