package john.helpme.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import john.helpme.paid.email_collection.EmailCollection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTabsAndEmailDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("HELP", bar.getTabAt(0).getText());
        assertEquals("SETTINGS", bar.getTabAt(1).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EmailCollection);
        assertTrue(dialog.isShowing());
    }
}
