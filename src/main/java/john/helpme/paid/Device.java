package john.helpme.paid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's identifier: made once and kept in the app's preferences, so it stays the same
 * across calls and restarts.
 */
public class Device {
    /**
     * The preference key for the id; changing it makes every installed device get a new id.
     */
    private static final String ID_PROPERTY = "device_id";

    public static String getUniqueID(Context context) {
        SharedPreferences save = context.getSharedPreferences(MainActivity.HELP_ME_PREFS, Context.MODE_PRIVATE);
        // apply only queues the disk write, but later reads in this process already see the new
        // id.
        String id = save.getString(ID_PROPERTY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            save.edit().putString(ID_PROPERTY, id).apply();
        }
        return id;
    }
}
