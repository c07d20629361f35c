/*
 * Tests pressing the help button. With no subscription nothing is sent and the offer comes back.
 * With one, saved contacts get a text carrying the location link, or a placeholder followed by a
 * single follow-up once a fix arrives, and the first contact is called when calling is on. With no
 * contacts nothing is sent.
 */
package john.helpme.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class HelpTest extends AppTest {
    /**
     * The opening words of every alert text; the location part follows them.
     */
    static final String SENT = "I have activated my HelpMe application. ";

    private void pressHelp() {
        activity.findViewById(R.id.main_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutSubscriptionNothingIsSent() {
        emailSubmitted();
        contacts("5550101");
        start();
        // Cancelling the offer leaves the app without a subscription before the button is pressed.
        click(dialog(), R.id.cancel);
        pressHelp();
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("Subscription", title(dialog()));
    }

    @Test
    public void alertTextsEachContactWithTheLocationAndCallsTheFirst() throws Exception {
        emailSubmitted();
        own(MONTHLY, 1, System.currentTimeMillis());
        contacts("5550101", "5550102");
        prefs("help").edit().putBoolean("open_call_enabled", true).commit();
        grantAll();
        start();
        // The fix arrives before pressing, so the text carries the link built as
        // latitude,longitude, here ?q=51.5,-0.12.
        fix(51.5, -0.12);
        assertEquals("Location found! Ready to send alert", text(R.id.main_status));
        pressHelp();
        // Only the last text is kept, and it went to the second number, while the call intent goes
        // to the first.
        assertEquals("5550102", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(SENT + "My location is http://maps.google.com/?q=51.5,-0.12", sms().getLastSentTextMessageParams().getText());
        assertEquals("ALERT SENT!", text(R.id.main_status));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
    }

    @Test
    public void alertBeforeAFixIsSentAgainWithTheFirstFix() throws Exception {
        emailSubmitted();
        own(MONTHLY, 1, System.currentTimeMillis());
        contacts("5550101");
        grantAll();
        start();
        pressHelp();
        assertEquals(SENT + "My location is being found, it will be sent when it is available.", sms().getLastSentTextMessageParams().getText());
        assertEquals("ALERT SENT! Will send follow up message with location.", text(R.id.main_status));

        // The first fix after the placeholder sends the follow-up with that fix's link. A second
        // fix sends nothing, so the follow-up goes out once.
        fix(1.5, 2.5);
        assertEquals(SENT + "My location is http://maps.google.com/?q=1.5,2.5", sms().getLastSentTextMessageParams().getText());
        assertEquals("ALERT SENT!", text(R.id.main_status));
        sms().clearLastSentTextMessageParams();
        fix(1.6, 2.6);
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("ALERT SENT!", text(R.id.main_status));
    }

    @Test
    public void noContactsNoAlert() throws Exception {
        emailSubmitted();
        own(MONTHLY, 1, System.currentTimeMillis());
        start();
        pressHelp();
        assertEquals("ALERT NOT SENT! NO CONTACTS FOUND!", text(R.id.main_status));
        assertEquals("ALERT NOT SENT! NO CONTACTS FOUND!", ShadowToast.getTextOfLatestToast());
        assertNull(sms().getLastSentTextMessageParams());
    }
}
