/*
 * Shows a dialog that asks for an email and checks its shape. It then passes the email and the
 * device ID to DataCollection.submitToServer and runs an optional follow-up Runnable.
 */
package john.helpme.paid.email_collection;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import john.helpme.paid.Device;
import john.helpme.paid.R;

public class EmailCollection extends Dialog  {
    private final Runnable then;


    public EmailCollection(@NonNull Context context, Runnable then) {
        // Passing cancelable false means back presses and outside touches do not close the dialog.
        super(context, false, (OnCancelListener) null);
        this.then = then;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_details_dialog);
        setupContent();
    }

    private void setupContent() {
        setTitle("please supply an Email");

        final Button saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginEmailSubmission();
            }
        });
    }

    private void beginEmailSubmission() {
        EditText emailField = findViewById(R.id.email);
        String email = emailField.getText().toString();

        if (email.indexOf("@")>=3 && email.indexOf("@")<=email.length()-3) {
            DataCollection.submitToServer(getContext(), email, Device.getUniqueID(getContext()));
            dismiss();
            // then runs only after the email was submitted and the dialog dismissed; an invalid
            // address leaves the dialog open with a toast.
            if (then != null) {
                then.run();
            }
        } else {
            Toast.makeText(getContext(), "Email " + email + " is not a valid email address", Toast.LENGTH_LONG).show();
        }
    }
}
