/*
 * Prints what a fresh MainActivity shows after start, with no assertions. It lists the tabs with
 * the selected one marked, every visible text on the screen and in each dialog still showing, and
 * the latest toast.
 */
package john.helpme.paid;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity under Robolectric as Android does and prints what the screen then shows:
 * mvn -q test -Dtest=Start [-Dalert=true] (alert: started with the Lanuch_Alert extra).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Boolean.getBoolean reads the system property alert and is true only for the text "true",
        // case ignored. Any other value, or none, starts without the extra.
        if (Boolean.getBoolean("alert"))
            intent.putExtra("Lanuch_Alert", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ActionBar bar = activity.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++)
            System.out.println("tab: " + bar.getTabAt(i).getText() + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
        print("screen", activity.getWindow().getDecorView());
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                print("dialog", dialog.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(String where, View view) {
        // A view that is hidden or has no visible area is skipped along with all its children,
        // since the return comes before the walk down.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, and an empty one with no hint
            // prints nothing.
            if (text.getText().length() > 0)
                System.out.println(where + ": " + text.getText());
            else if (text.getHint() != null)
                System.out.println(where + ": [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(where, ((ViewGroup) view).getChildAt(i));
    }
}
