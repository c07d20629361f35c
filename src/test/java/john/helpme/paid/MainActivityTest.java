/*
 * Tests the first screen's two tabs and its email dialog. It also checks that the launch-alert
 * extra sends an alert on each delivered intent but not on a bare resume.
 */
package john.helpme.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import john.helpme.paid.email_collection.EmailCollection;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithTabsAndEmailDialog() {
        start();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("HELP", bar.getTabAt(0).getText());
        assertEquals("SETTINGS", bar.getTabAt(1).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EmailCollection);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void launchAlertExtraRaisesTheAlertOnce() throws Exception {
        emailSubmitted();
        own(MONTHLY, 1, System.currentTimeMillis());
        contacts("5550101");
        Intent launch = new Intent(app(), MainActivity.class).putExtra("Lanuch_Alert", true);
        start(new Intent(launch));
        assertEquals("5550101", sms().getLastSentTextMessageParams().getDestinationAddress());

        sms().clearLastSentTextMessageParams();
        // A pause and resume with no new intent sends nothing, so the extra does not raise the
        // alert again by itself.
        controller.pause().resume();
        assertNull(sms().getLastSentTextMessageParams());

        // Delivering the extra again through newIntent raises a second alert.
        controller.pause().newIntent(new Intent(launch)).resume();
        assertEquals("5550101", sms().getLastSentTextMessageParams().getDestinationAddress());
    }
}
