/*
 * Tests the email dialog on a first start. A valid address is stored with this device's identifier
 * and marked submitted, and then the subscription offer appears. Invalid input keeps the same
 * dialog and stores nothing.
 */
package john.helpme.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import john.helpme.paid.email_collection.EmailCollection;

public class EmailTest extends AppTest {
    @Test
    public void validEmailIsSubmittedThenSubscriptionChecked() {
        start();
        Dialog email = dialog();
        assertTrue(email instanceof EmailCollection);
        assertFalse(shadowOf(email).isCancelable());
        // Documents are counted before acting, because the collection need not be empty when a
        // test begins.
        int before = documents("user_emails").size();
        ((EditText) email.findViewById(R.id.email)).setText("anna@example.org");
        click(email, R.id.save);

        assertFalse(email.isShowing());
        assertEquals(before + 1, documents("user_emails").size());
        Map<String, Object> doc = documents("user_emails").get(before);
        assertEquals("anna@example.org", doc.get("Email"));
        assertEquals(Device.getUniqueID(activity), doc.get("Identifier"));
        assertTrue(prefs(MainActivity.HELP_ME_PREFS).getBoolean("email_submitted", false));
        assertEquals("Subscription", title(dialog()));
    }

    @Test
    public void badEmailKeepsTheDialog() {
        start();
        Dialog email = dialog();
        int before = documents("user_emails").size();
        // Each value is rejected with a toast that quotes it, so the empty input yields "Email  is
        // not a valid email address" with two spaces.
        for (String bad : new String[]{"", "a@b"}) {
            ((EditText) email.findViewById(R.id.email)).setText(bad);
            click(email, R.id.save);
            assertEquals("Email " + bad + " is not a valid email address", ShadowToast.getTextOfLatestToast());
        }
        assertSame(email, dialog());
        assertEquals(before, documents("user_emails").size());
        assertFalse(prefs(MainActivity.HELP_ME_PREFS).getBoolean("email_submitted", false));
    }
}
