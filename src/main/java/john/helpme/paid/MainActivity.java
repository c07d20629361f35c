/*
 * Hosts a two-tab pager: one tab holds the help button and alert status, the other lets the user
 * choose up to three emergency contacts and a call option. The activity ties location updates, a
 * subscription check and an email-collection dialog to its lifecycle. On each resume it first
 * handles an alert request carried in the intent, then shows the email dialog or checks the
 * subscription; the subscription callback starts location updates and refreshes the status header.
 * Each fix is stored in the static location field, which getHelp hands to HelpController; if an
 * alert went out before any fix, the next fix sends it again. The static fields (settings,
 * spinner, status, the alert flags and the controller) are shared by the activity, its nested
 * fragments and static helpers, so onCreate and MainFragment.onCreateView must run before those
 * helpers rely on them.
 */
package john.helpme.paid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import john.helpme.paid.email_collection.DataCollection;
import john.helpme.paid.email_collection.EmailCollection;
import john.helpme.paid.help_controller.HelpController;
import john.helpme.paid.subscription.SubscriptionController;

public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Request code for the single permission request that covers the whole requiredPermissions
     * array, not only location.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION =  111;
    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;
    public final static String HELP_ME_PREFS = "HelpMeMobilePrefs";
    private boolean showingEmail = false;
    /**
     * Latest fix from either provider, kept static so the static getHelp can read it; null until
     * the first fix arrives.
     */
    public static Location location;
    /**
     * Set by MainFragment.onCreateView and null before that, so every use checks for null first.
     */
    private static View spinner;
    private static TextView status;
    /**
     * Set by updateHelpStatus when an alert was sent with no fix yet; onLocationChanged reads it,
     * calls getHelp once and clears it.
     */
    private static boolean sendAlertOnLocation;
    /**
     * Once true, later fixes stop replacing the alert status text with the location status text.
     */
    private static boolean alertSent;
    /**
     * Keeps the listener registered only once per instance, because the subscription callback
     * calls startLocationUpdates again each time it fires.
     */
    private boolean location_updating;



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; because onNewIntent stores the newer intent, an alert request that
        // arrives while the activity is running is also handled here.
        checkIntent(getIntent());
        // showingEmail is only ever set to true, so once the dialog has been shown, later resumes
        // of this instance skip both checks.
        if(!showingEmail){
            if(checkEmailCollection())
                checkSubscription();
        }
    }

    SettingsFragment _settings;



    /**
     * All entries are checked together; if any one is missing, the whole array is requested again.
     */
    String[] requiredPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.CALL_PRIVILEGED
    };
    /**
     * The grant result comes back in onRequestPermissionsResult, which calls startLocationUpdates
     * again.
     */
    private void initLocationUpdates(){
        if(!checkForPermissions(requiredPermissions))
            ActivityCompat.requestPermissions(this,
                    requiredPermissions,
                    REQUEST_ACCESS_FINE_LOCATION);
        else
            startLocationUpdates();
    }

    /**
     * Returns false at the first permission that is not granted; an empty array returns true.
     */
    private boolean checkForPermissions(String[] check){
        for(String s : check)
            if(ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_ACCESS_FINE_LOCATION:
                // Empty arrays mean this request was cancelled, as a second one is while one is
                // pending: the pending one still answers, so nothing starts or asks again here.
                if(grantResults.length == 0) return;
                // Only the fine-location result decides what happens; other permissions that were
                // denied do not stop location updates from starting.
                for(int i=0;i<permissions.length;i++){
                    String permission = permissions[i];
                    int result = grantResults[i];
                    if(android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        if (result != PackageManager.PERMISSION_GRANTED){
                            Toast.makeText(this, "You must allow location updates to use this app", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            return;
                        }
                    }
                }
                startLocationUpdates();
        }
    }

    /**
     * Entered from the subscription callback and from the permission result; it returns at once if
     * updates are already registered.
     */
    private void startLocationUpdates(){
        if(location_updating) return;
        boolean gps_enabled = false;
        // Resets the status to the subscription message without "Location found!" until a new fix
        // arrives.
        updateStatus(false);
        boolean network_enabled = false;
        try {
            // Any exception from the provider check is swallowed, and that provider then counts as
            // disabled.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
        }

        // This only opens the settings screen and does not return, so the permission check and
        // registration below still run.
        if(!gps_enabled && !network_enabled) {
            Toast.makeText(MainActivity.this, "You must enable location to use this app! Please enable then press BACK", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Each provider reports at most every 10000 ms and only after 10 m of movement; both
            // share one listener, so whichever fix arrives last becomes location.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
            // Set only after both registrations succeed, so a missing permission leaves it false
            // and the later permission result can try again.
            location_updating = true;
        } else initLocationUpdates();
    }

    /**
     * Returns true when no dialog is needed, which lets onResume go on to checkSubscription.
     */
    private boolean checkEmailCollection(){
        // The dialog is shown when emailNotSent returns true; the subscription check then runs from
        // its submit callback instead of from onResume.
        if(DataCollection.emailNotSent(this)){
            Runnable onSubmit = new Runnable() {
                @Override
                public void run() {
                    checkSubscription();
                }
            };
            new EmailCollection(this, onSubmit).show();
            showingEmail = true;
            return false;
        }
        return true;
    }

    private static SharedPreferences settings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored in a static field so the static SettingsFragment and setContact share it; each
        // slot N from 1 to 3 uses the keys "nameN" and "contactN".
        settings = getSharedPreferences("help", MODE_PRIVATE);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping the pager selects the matching tab; onTabSelected keeps the two in step in the
        // other direction.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Created here but registered only in startLocationUpdates, and removed in onDestroy.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                MainActivity.location = location;
                if(spinner != null) spinner.setVisibility(View.GONE);
                if(sendAlertOnLocation){
                    getHelp(MainActivity.this);
                    sendAlertOnLocation = false;
                }
                // An alert status set by updateHelpStatus stays on screen because alertSent blocks
                // this overwrite.
                if(!alertSent && status != null)
                    updateStatus(true);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
    }

    /**
     * Builds the text from the fix flag and the subscription. Example: found=true and not
     * subscribed gives "Location found! Update subscription to send alerts".
     */
    private void updateStatus(boolean found){
        boolean subscribed = getSubscription(this).hasSubscription();
        StringBuilder body = new StringBuilder();
        if(found)
            body.append("Location found! ");
        if(subscribed)
            body.append("Ready to send alert");
        else
            body.append("Update subscription to send alerts");
        if(status != null) status.setText(body.toString());
    }

    private void checkSubscription(){
        // Passes no runnable; the follow-up work runs through the controller's
        // SubscriptionCallback set up in getSubscription.
        getSubscription(this).checkSubscription(null);
    }

    static SubscriptionController _controllerInstance;
    /**
     * One controller for the running MainActivity, bound to the first call that asks; its callback
     * keeps calling into that instance until onDestroy drops it.
     */
    private static SubscriptionController getSubscription(final MainActivity main){
        if(_controllerInstance == null)
            _controllerInstance = new SubscriptionController(main, new SubscriptionController.SubscriptionCallback() {
                @Override
                public void updated(boolean subscribed) {
                    Log.d(getClass().getCanonicalName(), "subscription found: "+ (subscribed ? "subscribed":"not subscribed"));
                    main.startLocationUpdates();
                    main.updateSubscription();
                }
            });
        return _controllerInstance;
    }

    /**
     * Rebuilds the status header from the current subscription state; the views are looked up in
     * the activity layout on each call.
     */
    public void updateSubscription(){
        boolean subscriptionFound = getSubscription(this).hasSubscription();
        Button subscriptionButton = findViewById(R.id.subscriptionButton);
        subscriptionButton.setVisibility(View.GONE);
        TextView title = findViewById(R.id.statusTitle);
        title.setVisibility(View.VISIBLE);
        TextView body = findViewById(R.id.statusBody);
        body.setVisibility(View.VISIBLE);
        if(subscriptionFound){
            body.setVisibility(View.GONE);
            // A result of 0 or more is shown as the trial countdown, for example 3 gives "Free
            // Trial Period Days Left = 3". A negative result hides the title and shows
            // "Subscription active".
            int days = DataCollection.getRemainingTrialDays(this);
            if(days >= 0)
                title.setText("Free Trial Period Days Left = "+days);
            else{
                title.setVisibility(View.GONE);
                body.setText("Subscription active");
            }
        }else{
            title.setVisibility(View.VISIBLE);
            title.setText("NO SUBSCRIPTION - APP DISABLED");
            title.setTextColor(Color.RED);
            body.setText("Restart the App, and SUBSCRIBE to start using HelpMeMobileApp.\nThere is a free 7 day trial period.");
            subscriptionButton.setVisibility(View.VISIBLE);
            // The button starts the check again; its result comes back through the controller
            // callback, which calls updateSubscription once more.
            subscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkSubscription();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that checkIntent in the onResume that follows reads the
        // new extras.
        this.setIntent(intent);
    }

    protected void checkIntent(Intent intent){
        if(intent == null){
            Log.d(getClass().getSimpleName(), "no intent");
            return;
        }else{
            Bundle extra;
            if((extra = intent.getExtras()) == null){
                Log.d(getClass().getSimpleName(), "no extras");
                return;
            }
            // The key is matched exactly as written, and a missing key reads as false.
            boolean launchAlert = extra.getBoolean("Lanuch_Alert", false);
            Log.d(getClass().getSimpleName(), "launch alert(onNewIntent): "+launchAlert);
            if(launchAlert){
                // Removing the extra keeps later resumes with the same intent from sending a
                // second alert.
                intent.removeExtra("Lanuch_Alert");
                getHelp(MainActivity.this);
            }
        }
    }



    private LocationManager locationManager;
    private LocationListener locationListener;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that startLocationUpdates added, so no further fixes reach this
        // instance.
        locationManager.removeUpdates(locationListener);
        // The controller's callback calls into this instance, so the next MainActivity gets its own.
        _controllerInstance = null;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    /**
     * Fragment for choosing the emergency contacts and the call option.
     */
    public static class SettingsFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Stores the section number under ARG_SECTION_NUMBER; onCreateView does not read it.
         */
        public static SettingsFragment newInstance(int sectionNumber) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            final Button contact1 = rootView.findViewById(R.id.settings_select1);
            final Button contact2 = rootView.findViewById(R.id.settings_select2);
            final Button contact3 = rootView.findViewById(R.id.settings_select3);
            Button clrContact1 = rootView.findViewById(R.id.settings_clear1);
            Button clrContact2 = rootView.findViewById(R.id.settings_clear2);
            Button clrContact3 = rootView.findViewById(R.id.settings_clear3);
            final Switch call = rootView.findViewById(R.id.also_call);
            // The switch state is read from and written to HelpController, so it stays the same
            // wherever else that setting is used.
            call.setChecked(HelpController.callEnabled(getContext()));
            call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    HelpController.setCallEnabled(getContext(), isChecked);
                }
            });
            // Shows the saved name or a placeholder; the keys match the ones setContact writes.
            contact1.setText(settings.getString("name1", "Select Contact 1"));
            contact1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The slot number is used as the request code, and onActivityResult passes it
                    // back to setContact as which.
                    pickContact(1, (Activity) v.getContext());
                }
            });
            contact2.setText(settings.getString("name2", "Select Contact 2"));
            contact2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickContact(2, (Activity) v.getContext());
                }
            });
            contact3.setText(settings.getString("name3", "Select Contact 3"));
            contact3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickContact(3, (Activity) v.getContext());
                }
            });
            clrContact1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes both the name and the number so the slot is fully empty; commit
                    // writes synchronously before the label resets.
                    settings.edit().remove("name1").remove("contact1").commit();
                    contact1.setText("Select Contact 1");
                }
            });
            clrContact2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.edit().remove("name2").remove("contact2").commit();
                    contact2.setText("Select Contact 2");
                }
            });
            clrContact3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.edit().remove("name3").remove("contact3").commit();
                    contact3.setText("Select Contact 3");
                }
            });
            TextView deviceID = rootView.findViewById(R.id.deviceID);
            if(deviceID != null){
                deviceID.setText("serial:"+Device.getUniqueID(getContext()));
            }
            return rootView;
        }
    }

    /**
     * A which of 1 or 2 selects that button and any other value maps to the third; the id
     * parameter receives the phone number from onActivityResult.
     */
    private void setContact(int which, String name, String id){
        System.out.println("SUCH N "+which);
        Button button = findViewById(which == 1 ? R.id.settings_select1 : which == 2 ? R.id.settings_select2 : R.id.settings_select3);
        button.setText(name);
        settings.edit().putString("contact" + which, id).commit();
        settings.edit().putString("name" + which, name).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every OK result is treated as a contact pick, with requestCode 1 to 3 coming from
        // pickContact.
        if (resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            // managedQuery ties the cursor's lifetime to the activity, so it is not closed here.
            Cursor c = managedQuery(contactData, null,null, null, null);
            if (c.moveToFirst()) {
                String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // A HAS_PHONE_NUMBER value of "1" means the contact has at least one number; any
                // other value shows the toast.
                if (hasPhone.equalsIgnoreCase("1")) {
                    try {
                        c.moveToFirst();
                        // Reads the number and display name from the same row; any failure in
                        // these lookups is caught and printed, and the slot stays unchanged.
                        String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        String cont_name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                        setContact(requestCode, cont_name, number);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(this, "That contact does not have a number saved", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static void pickContact(int which, Activity act){
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The picker lists entries of the phone content type, and the result arrives in the
        // activity's onActivityResult.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        act.startActivityForResult(intent, which);
    }

    /**
     * Fragment with the help button and the alert status.
     */
    public static class MainFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public static MainFragment newInstance(int sectionNumber) {
            MainFragment fragment = new MainFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            rootView.findViewById(R.id.main_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is hosted by MainActivity, so its context can be cast to that
                    // class to call the static getHelp.
                    getHelp((MainActivity) getContext());
                }
            });
            // Publishes these views through static fields so the location listener and
            // updateHelpStatus can change them.
            spinner = rootView.findViewById(R.id.main_spinner);
            status = rootView.findViewById(R.id.main_status);
            return rootView;
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 creates a new MainFragment on every call, position 1 reuses the cached
            // _settings, and any other position returns null.
            if(position == 0)
                return new MainFragment();
            if(position == 1){
                if (_settings == null)
                    _settings = new SettingsFragment();
                return _settings;
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed whenever its data set is
            // refreshed.
            return POSITION_NONE;
        }



        @Override
        public int getCount() { return 2; }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "HELP";
                case 1:
                    return "SETTINGS";
            }
            return null;
        }
    }


    /**
     * Without a subscription, it starts a check whose runnable calls getHelp again; that call
     * tests hasSubscription once more before sending anything.
     */
    private static void getHelp(final MainActivity context) {
        SubscriptionController subscription = getSubscription(context);
        if(!subscription.hasSubscription())
            subscription.checkSubscription(new Runnable() {
                @Override
                public void run() {
                    getHelp(context);
                }
            });
        else
            HelpController.getHelp(location, context, new HelpController.HelpUpdate() {
                @Override
                public void statusUpdate(String status) {
                    updateHelpStatus(status);
                }
            });
    }

    private static void showSubscriptionError(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ERROR")
                .setMessage("You can't use the help function without a subscription");
        // The class comparison is exact, so only a plain MainActivity gets the "Update
        // subscription" button.
        if(context.getClass() == MainActivity.class)
            builder.setPositiveButton("Update subscription", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity main = (MainActivity) context;
                    if(main != null) main.checkSubscription();
                }
            });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }

    /**
     * A null status is shown as "There was an error". The method always sets alertSent, and sets
     * sendAlertOnLocation only when there is no fix yet.
     */
    private static void updateHelpStatus(String s) {
        if(s == null)
            s = "There was an error";
        if(status != null)
            status.setText(s);
        if(location == null) sendAlertOnLocation = true;
        alertSent = true;
    }
}
