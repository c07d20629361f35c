/*
 * Tests what follows the permission request that is made once the subscription offer is cancelled.
 * Denying sends the user to the location settings and starts no updates. Granting starts GPS and
 * network updates, and the first fix hides the spinner and sets a ready status.
 */
package john.helpme.paid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class LocationTest extends AppTest {
    private PermissionsRequest answerSubscription() {
        emailSubmitted();
        start();
        click(dialog(), R.id.cancel);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(activity.requiredPermissions, request.requestedPermissions);
        return request;
    }

    /**
     * Robolectric does not answer permission requests by itself, so the result is handed to
     * onRequestPermissionsResult directly, with the same value for every requested permission.
     */
    private void answerPermissions(PermissionsRequest request, int result) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void deniedLocationOpensTheSettings() {
        answerPermissions(answerSubscription(), PackageManager.PERMISSION_DENIED);
        assertEquals("You must allow location updates to use this app", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void grantedStartsUpdatesOnceAndAFixHidesTheSpinner() {
        PermissionsRequest request = answerSubscription();
        // Granting first lets the activity's own permission check pass when it registers for
        // updates.
        grantAll();
        answerPermissions(request, PackageManager.PERMISSION_GRANTED);
        // Opening and cancelling the offer a second time must not add listeners: each provider
        // still has exactly one.
        activity.findViewById(R.id.subscriptionButton).performClick();
        click(dialog(), R.id.cancel);
        assertEquals(1, locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        fix(1.5, 2.5);
        assertEquals(View.GONE, activity.findViewById(R.id.main_spinner).getVisibility());
        assertEquals("Location found! Update subscription to send alerts", text(R.id.main_status));
    }
}
