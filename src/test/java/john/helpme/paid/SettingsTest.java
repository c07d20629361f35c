/*
 * Tests the settings tab. Picking contact 2 through the system picker saves its number and name,
 * and clear removes both. A contact with no number changes nothing. The call switch and the device
 * identifier line show their values.
 */
package john.helpme.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    /** The contacts provider, answering with the one row that the picker chose. */
    public static class Contacts extends ContentProvider {
        static String hasPhone;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{"7", hasPhone, "555-0102", "Bob"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void pickContact2(String hasPhone) {
        // Registering under ContactsContract.AUTHORITY routes the activity's contact queries to
        // Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.hasPhone = hasPhone;
        start();
        activity.findViewById(R.id.settings_select2).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, picker.intent.getType());
        // Request code 2 is the one started by the second select button.
        assertEquals(2, picker.requestCode);
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        // receiveResult finds the started request by its intent and passes RESULT_OK, with a
        // content uri ending in 7, to the activity's result handler.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
    }

    @Test
    public void pickedContactIsSavedAndCleared() {
        // A "1" in the has-phone column lets the number and name be saved as the row gives them,
        // dash included.
        pickContact2("1");
        assertEquals("Bob", text(R.id.settings_select2));
        assertEquals("555-0102", prefs("help").getString("contact2", null));
        assertEquals("Bob", prefs("help").getString("name2", null));

        activity.findViewById(R.id.settings_clear2).performClick();
        assertEquals("Select Contact 2", text(R.id.settings_select2));
        assertFalse(prefs("help").contains("contact2"));
        assertFalse(prefs("help").contains("name2"));
    }

    @Test
    public void contactWithoutNumberChangesNothing() {
        // A "0" in the has-phone column makes the pick be refused with a toast.
        pickContact2("0");
        assertEquals("That contact does not have a number saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Select Contact 2", text(R.id.settings_select2));
        assertFalse(prefs("help").contains("contact2"));
    }

    @Test
    public void callSwitchIsKeptAndDeviceIdShown() {
        start();
        // One click on a fresh start stores open_call_enabled as true.
        activity.findViewById(R.id.also_call).performClick();
        assertTrue(prefs("help").getBoolean("open_call_enabled", false));
        // The identifier line shows "serial:" followed by the value Device keeps in preferences.
        assertEquals("serial:" + Device.getUniqueID(activity), text(R.id.deviceID));
        assertEquals("Select Contact 1", text(R.id.settings_select1));
    }
}
