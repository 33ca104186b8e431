/*
 * Runs the dashboard screen with buttons to check in and out, start and finish travel, send a
 * location, take and send a photo, open quick messages and check the server connection. Session
 * state lives in PrefManager: a stored work session id means checked in, a stored travel session
 * id means travelling, and each of the two buttons is disabled while the other session runs. Each
 * session action gets the last location, builds a request from it and sends it on a background
 * thread, then refreshes the labels on the UI thread. Check-in, check-out and photos pass through
 * child activities whose results come back to onActivityResult by request code, so photoUri and
 * photoPath are saved across recreation between takePhoto and the result.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.basicmdm.ActionLocationManager;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmHelper;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmLocationItem;
import com.lannomex.android.bormdm.app.basicmdm.DateTypeAdapter;
import com.lannomex.android.bormdm.app.basicmdm.InstantLocationClient;
import com.lannomex.android.bormdm.app.basicmdm.InstantLocationRequest;
import com.lannomex.android.bormdm.app.basicmdm.Job;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentNavigator;
import com.lannomex.android.bormdm.app.location.LocationPollScheduler;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectionHealthCheckManager;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectionStatus;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.iotiq.android.gbs.R;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Receives clicks from its own views and the results of the connection checks it starts.
 */
public class BasicDashboardActivity extends AppCompatActivity implements View.OnClickListener, ConnectionHealthCheckManager.ConnectionListener {
    private Button quickMessageButton;
    private Button checkinButton;
    private Button travelButton;
    private Button locationButton;
    private Button photoButton;
    private Button myJobsButton;
    private Button connectionCheckButton;
    private TextView checkinTimeTextView;
    private Chronometer durationChronometer;
    private TextView durationNotStartedTextView;
    private TextView usernameTextView;
    /**
     * Set in onStart and cleared in onStop and onDestroy, so it is non-null only while this
     * activity is started.
     */
    public static BasicDashboardActivity instance;
    private PrefManager appPreferences;
    private ConnectionHealthCheckManager connectivityChecker;
    private LinearLayout connectionCheckerLayout;
    /**
     * onResume calls requestLocationPermission on every resume; this flag limits the system prompt
     * to once per activity object.
     */
    private boolean locationPermissionRequested = false;
    private AndroidHelper dashboardHelper;
    private DeviceStateReporter activityLogStore;
    private InstantLocationClient instantLocationSender;
    private BasicMdmHelper locationProvider;
    private ActionLocationManager locationFetcher;
    /**
     * Static, so it is shared by every instance; onResume creates it on demand and onDestroy
     * releases it.
     */
    private static EnrollmentNavigator enrollmentManager;
    /**
     * The camera's output target, set in takePhoto and read when request codes 4 and 5 return; on
     * Android N and later it is a FileProvider URI, below that a file URI.
     */
    private Uri photoUri;
    /**
     * Absolute path of the same image file; on Android N and later it is the only way back to the
     * file, because the FileProvider URI cannot be turned into a path.
     */
    public String photoPath;

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        enrollmentManager = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_dashboard);
        // Another app handles the camera, so this activity may be recreated before the result
        // arrives; restoring both values lets codes 4 and 5 find the image file.
        if(savedInstanceState != null){
            if (savedInstanceState.containsKey("photoUri")) {
                photoUri = savedInstanceState.getParcelable("photoUri");
                photoPath = savedInstanceState.getString("photoPath");
            }
        }
        quickMessageButton = (Button) findViewById(R.id.basicQuickMessageButton);
        quickMessageButton.setOnClickListener(this);
        checkinButton = (Button) findViewById(R.id.checkinButton);
        checkinButton.setOnClickListener(this);
        travelButton = (Button) findViewById(R.id.travelButton);
        travelButton.setOnClickListener(this);
        checkinTimeTextView = (TextView) findViewById(R.id.checkinTimeTv);
        durationChronometer = (Chronometer) findViewById(R.id.chronometer);
        durationNotStartedTextView = (TextView) findViewById(R.id.durationNotStartedTv);
        locationButton = (Button) findViewById(R.id.basicLocationButton);
        locationButton.setOnClickListener(this);
        photoButton = (Button) findViewById(R.id.basicPhotoButton);
        photoButton.setOnClickListener(this);
        myJobsButton = (Button) findViewById(R.id.myJobsButton);
        myJobsButton.setOnClickListener(this);
        // Hidden from the start; its click branch in onClick stays reachable only if the button is
        // shown.
        myJobsButton.setVisibility(View.GONE);
        appPreferences = new PrefManager(this);
        dashboardHelper = new AndroidHelper(this);
        activityLogStore = ManagementFactory.getInstance().getLogManager(this);
        instantLocationSender = new InstantLocationClient(this);
        locationProvider = new BasicMdmHelper(this);
        locationFetcher=  new ActionLocationManager(this, null, 0.0f);
        // Passes this activity as listener, so each check reports back through
        // onConnectionChecked.
        connectivityChecker = new ConnectionHealthCheckManager(getApplicationContext(), this);
        // Runs after appPreferences is built, because initViews shows the stored username.
        initViews();
        applyTypeface();
        showAppVersion();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both keys are written even when null; onCreate checks only for the photoUri key before
        // reading both.
        savedInstanceState.putParcelable("photoUri", photoUri);
        savedInstanceState.putString("photoPath", photoPath);
    }

    private void requestLocationPermission() {
        // Asks only when fine location is not granted and this object has not asked yet; request
        // code 1 is the one onRequestPermissionsResult handles.
        if (ActivityCompat.checkSelfPermission(
                BasicDashboardActivity.this, ACCESS_FINE_LOCATION) !=
                PERMISSION_GRANTED && !locationPermissionRequested) {
            locationPermissionRequested = true;
            ActivityCompat.requestPermissions(
                    BasicDashboardActivity.this,
                    new String[]{ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * If the request is cancelled, the result arrays are empty.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only code 1 is handled; an empty result array falls into the else branch and shows the
        // not-granted message.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(BasicDashboardActivity.this,
                            R.string.gps_permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BasicDashboardActivity.this,
                            R.string.gps_permission_not_granted, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Chooses label and icon from whether a work session id is stored; while checked in, the
     * travel button is disabled, and updateTravelButton does the reverse for check-in.
     */
    private void updateCheckinButton() {
        int buttonIconId;
        if (appPreferences.getWorkSessionId() == null) {
            checkinButton.setText(R.string.checkin);
            buttonIconId = R.drawable.ic_time_start2;
            travelButton.setEnabled(true);
        } else {
            checkinButton.setText(R.string.checkout);
            buttonIconId = R.drawable.ic_time_end2;
            travelButton.setEnabled(false);
        }
        getResources().getDrawable(buttonIconId);

        checkinButton.setCompoundDrawables(ResourcesCompat.getDrawable(getResources(), buttonIconId, null), null, null, null);
        // Sets the icon on the left using the drawable's intrinsic size as its bounds.
        checkinButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(buttonIconId), null, null, null);
    }

    /**
     * Mirror of updateCheckinButton: a stored travel session id switches to the finish label and
     * disables check-in.
     */
    private void updateTravelButton() {
        int buttonIconId;
        if (appPreferences.getTravelSessionId() == null) {
            travelButton.setText(R.string.start_travel);
            buttonIconId = R.drawable.ic_commute_blue_start;
            checkinButton.setEnabled(true);
        } else {
            travelButton.setText(R.string.finish_travel);
            buttonIconId = R.drawable.ic_commute_blue_stop;
            checkinButton.setEnabled(false);
        }
        getResources().getDrawable(buttonIconId);

        travelButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(buttonIconId), null, null, null);
    }

    /**
     * Prefixes the version name with "v", so a version name of 2.3 shows as v2.3.
     */
    private void showAppVersion() {
        DeviceStateReporter logManager = new DeviceStateReporter(this);
        String versionName = logManager.getVersionName();
        TextView versionNumberTextView = (TextView) findViewById(R.id.basicVersionNumberTextView);
        versionNumberTextView.setText("v" + versionName);
    }

    private void initViews() {
        connectionCheckerLayout = (LinearLayout) findViewById(R.id.basicConnectionCheckerLayout);
        connectionCheckerLayout.setOnClickListener(this);
        connectionCheckButton = (Button) findViewById(R.id.basicConnectionCheckButton);
        connectionCheckButton.setOnClickListener(this);
        usernameTextView = (TextView) findViewById(R.id.basicDashboardBottomUsernameTextview);
        updateUsernameLabel();
    }

    /**
     * Loads the bold font from the app's assets and applies it to the six action buttons; the
     * connection button keeps its own font.
     */
    private void applyTypeface() {
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/dosis-bold.otf");
        quickMessageButton.setTypeface(typefaceBold);
        checkinButton.setTypeface(typefaceBold);
        travelButton.setTypeface(typefaceBold);
        locationButton.setTypeface(typefaceBold);
        photoButton.setTypeface(typefaceBold);
        myJobsButton.setTypeface(typefaceBold);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The navigator is static. It is created with the current instance's context and
        // preferences, and released when that instance is destroyed.
        if (BasicDashboardActivity.enrollmentManager == null) {
            BasicDashboardActivity.enrollmentManager = new EnrollmentNavigator(this, this.appPreferences);
        }
        // When the dashboard may not be opened, it opens enrollment, waits 250 ms and finishes
        // this activity.
        if (!BasicDashboardActivity.enrollmentManager.canOpenDashboard()) {
            AppLogger.warn("BasicDashboardActivity", "Cannot open dashboard activity, go back to enrollment activity.");
            BasicDashboardActivity.enrollmentManager.openEnrollment();
            AppUtils.sleep(250L);
            this.finish();
        }
        // Shows the work session start first; refreshCheckinFallback must come after it, because
        // it only replaces the display with the travel start when there is no work session.
        refreshCheckinTime();
        updateCheckinButton();
        refreshCheckinFallback();
        updateTravelButton();
        // A non-forced check, so onConnectionChecked only recolours the bar and never opens a
        // settings screen.
        checkConnectivity(false);
        requestLocationPermission();
        // A new LocationPollScheduler is built on each resume and asked to report the provider
        // state.
        LocationPollScheduler activityLocationManager = new LocationPollScheduler(this);
        activityLocationManager.notifyProviderState();
    }

    private void refreshCheckinTime() {
        Long startTime = appPreferences.getWorkSessionTimestamp();
        showCheckinTime(startTime);
    }

    /**
     * Shows the travel start time only when no work session timestamp is stored; with neither
     * stored, showCheckinTime(null) resets the display.
     */
    private void refreshCheckinFallback() {
        Long startTimeFallback = appPreferences.getWorkSessionTimestamp();
        if (startTimeFallback == null) {
            startTimeFallback = appPreferences.getTravelSessionTimestamp();
            showCheckinTime(startTimeFallback);
        }
    }

    /**
     * A null start shows the not-started text and hides a reset, stopped chronometer; otherwise it
     * shows the start as HH:mm in the configured locale and runs the chronometer from that moment.
     */
    private void showCheckinTime(Long startTime) {
        if (startTime == null) {
            checkinTimeTextView.setText(R.string.checkin_time_not_started);
            durationChronometer.setBase(SystemClock.elapsedRealtime());
            durationChronometer.stop();
            durationChronometer.setVisibility(View.GONE);
            durationNotStartedTextView.setVisibility(View.VISIBLE);
        } else {
            Calendar checkinTimeCalendar = Calendar.getInstance();
            checkinTimeCalendar.setTimeInMillis(startTime);
            SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
            String dateString = hourMinuteFormat.format(checkinTimeCalendar.getTime());
            checkinTimeTextView.setText(dateString);

            // The start is wall-clock time but the chronometer counts from elapsedRealtime, so the
            // base is moved back by the time already passed: a start 90 minutes ago gives
            // 5,400,000 ms, and the chronometer reads 1:30:00.
            long checkinDuration = new Date().getTime() - startTime;
            durationChronometer.setBase(SystemClock.elapsedRealtime() - (checkinDuration));
            durationChronometer.start();
            durationChronometer.setVisibility(View.VISIBLE);
            durationNotStartedTextView.setVisibility(View.GONE);
        }
    }

    /**
     * setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK.
     */
    private void startIntentNewTask(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Splits minutes into hours and remainder with the singular or plural hour string: 60 gives "1
     * hour " with a trailing space, 75 gives "1 hour 15 minutes", 150 gives "2 hours 30 minutes".
     */
    private String formatMinutesLabel(int totalMinutes) {
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        String label = "";
        if (hours == 1) {
            label = hours + " " + getString(R.string.hour) + " ";
        } else if (hours > 1) {
            label = hours + " " + getString(R.string.hours) + " ";
        }

        // Whole hours are shown without a minutes part
        if (!(hours != 0 && minutes == 0)) {
            // With zero hours the minutes part is always added, so 0 gives "0 minutes".
            label += minutes + " " + getString(R.string.minutes);
        }

        return label;
    }

    /**
     * Offers break lengths from 0 up to the checked-in time, capped at 300 minutes, and sends the
     * check-out report with the chosen length.
     */
    private void showBreakDurationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.break_duration_title);

        // Break = 0 .. 300
        // Step  = 15
        int elapsedMinutes = parseElapsedMinutes();
        if (elapsedMinutes > 300) {
            elapsedMinutes = 300; // 5 Hours
        }

        // Matches the loop's count: steps of 15 from 0 to e inclusive give e/15+1 values; 50
        // minutes gives 4 items (0, 15, 30, 45), and 0 minutes gives one item.
        int arraySize = (elapsedMinutes / 15) + 1;
        String[] items = new String[arraySize];
        for (int i = 0, index = 0; i <= elapsedMinutes; i += 15, index++) {
            items[index] = formatMinutesLabel(i);
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // id is the position in the list, so position 3 means 45 minutes; the non-null
                // value makes sendLocationReport open the check-out details screen.
                int breakMinutes = id * 15;
                sendLocationReport("Check-out", breakMinutes);
            }
        });
        builder.show();
    }

    /**
     * Chronometer text is MM:SS under an hour and H:MM:SS from an hour on; "42:10" gives 42 and
     * "1:05:30" gives 65, and any other number of fields gives 0.
     */
    private int parseElapsedMinutes() {
        String text = durationChronometer.getText().toString();
        String[] split = text.split(":");

        if (split.length == 2) {
            return Integer.parseInt(split[0]); // MM:SS
        } else if (split.length == 3) {
            return Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]); // HH:MM:SS
        }
        return Integer.parseInt("0");
    }

    @Override
    public void onClick(final View view) {
        // Check-out opens the break dialog; check-in opens the customer list, whose result returns
        // as request code 1 and calls checkIn.
        if (view.equals(checkinButton)) {
            if (appPreferences.getWorkSessionId() != null) { // Check-out
                showBreakDurationDialog();
            } else { // Check-in
                Intent i = new Intent(this, BasicCustomerListActivity.class);
                i.putExtra("requestCode", 1);
                startActivityForResult(i, 1);
            }
            // Runs at once, before the dialog or child screen returns; the callbacks that change
            // the session refresh the labels again.
            refreshCheckinTime();
            updateCheckinButton();
        } else if (view.equals(travelButton)) {
            // Finishing travel only sends the Travel-Finish report; the travel preferences are
            // cleared on the background thread after the send.
            if (appPreferences.getTravelSessionId() != null) { // finishTravel
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(R.string.travel_finish_dialog_message);
                dialog.setPositiveButton(R.string.finish_travel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        sendLocationEvent("Travel-Finish");
                        Toast.makeText(BasicDashboardActivity.this, getString(R.string.finish_travel) + "...", Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                    }
                });
                dialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            } else { // startTravel
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(R.string.travel_start_dialog_message);
                dialog.setPositiveButton(R.string.start_travel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The Date adapter controls how Date fields in the travel job are written;
                        // the JSON is stored as the travel job by startTravel.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                                .create();
                        BasicDashboardActivity.this.startTravel(gson.toJson(Job.createTravelJob()));
                        dialogInterface.dismiss();
                    }
                });
                dialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
            // Refreshes the travel display at once; as with check-in, the dialog callbacks bring
            // the real change later.
            refreshCheckinFallback();
            updateTravelButton();
        } else if (view.equals(quickMessageButton)) {
            startIntentNewTask(new Intent(this, BasicQuickMessageActivity.class));
        } else if (view.equals(locationButton)) {
            sendLocationEvent("Location");
        } else if (view.equals(photoButton)) {
            takePhoto();
        } else if (view.equals(myJobsButton)) {
            Intent i = new Intent(this, BasicCustomerListActivity.class);
            i.putExtra("requestCode", 2);
            startActivityForResult(i, 2);
        } else if (view.equals(connectionCheckerLayout) || view.equals(connectionCheckButton)) {
            Toast.makeText(this, R.string.connection_checking_message, Toast.LENGTH_LONG).show();
            checkConnectivity(true);
        }

        // Every clicked view, the connection layout included, is disabled for 2000 ms so a double
        // tap does not start the same action twice.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 2000);
    }

    /**
     * Starts a check of the server connection.
     *
     * @param force (Boolean) true when the user asked for the check by clicking the connection views.
     */
    public void checkConnectivity(boolean force) {
        // Public, so it may be reached before onCreate has built the checker; it creates one if
        // absent.
        if (connectivityChecker == null) {
            connectivityChecker = new ConnectionHealthCheckManager(getApplicationContext(), this);
        }
        connectivityChecker.checkConnection(force);
    }

    @Override
    public void onConnectionChecked(ConnectionStatus status, boolean isForceChecked) {
        // Only a check the user asked for opens a settings screen, chosen from the last stored
        // status: 1 opens Wi-Fi settings and 4 opens date settings.
        if (isForceChecked) {
            int lastStatus = ConnectionStatus.getLastStatus();
            if (lastStatus == 1) {
                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiIntent);
            } else if (lastStatus == 4) {
                Intent dataIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                startActivity(dataIntent);
            }
        }

        // Colours come from the status as resource ids; from API 23 the two-argument getColor is
        // used with no theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            connectionCheckerLayout.setBackgroundColor(getResources().getColor(status.getBackgroundColor()));
            //noinspection deprecation
            connectionCheckButton.setTextColor(getResources().getColor(status.getTextColor()));
            //noinspection deprecation
            usernameTextView.setTextColor(getResources().getColor(status.getTextColor()));
        } else {
            connectionCheckerLayout.setBackgroundColor(getResources().getColor(status.getBackgroundColor(), null));
            connectionCheckButton.setTextColor(getResources().getColor(status.getTextColor(), null));
            //noinspection deprecation
            usernameTextView.setTextColor(getResources().getColor(status.getTextColor()));
        }
        connectionCheckButton.setText(status.getMessageRes());
        // The username is shown again after each check.
        updateUsernameLabel();
    }

    /**
     * Does nothing until usernameTextView is set, and builds PrefManager itself if called before
     * onCreate set it.
     */
    private void updateUsernameLabel() {
        if (usernameTextView != null) {
            if (appPreferences == null) {
                appPreferences = new PrefManager(this);
            }
            usernameTextView.setText(appPreferences.getUsername());
        }
    }

    /***
     * Location handling
     */
    private void sendLocationEvent(final String locationCommand) {
        sendLocationReport(locationCommand, null);
    }

    /**
     * Gets the last location and builds one request under a single requestId, so the instant send,
     * the log entry and any fallback request all share that id.
     */
    private void sendLocationReport(final String locationCommand, final Integer locationStatusData) {
        final String requestId = UUID.randomUUID().toString();
        locationFetcher.requestLastLocation(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                long maxDurationMillis = 60000L; // 1 min
                float maxDistanceMeters = 20.0f;
                // The location counts as usable only if it passes the check with at most 60,000 ms
                // and 20 m.
                boolean isLocationOk = AppUtils.isLocationValid(location, maxDurationMillis, maxDistanceMeters);

                final String meta = locationProvider.buildMetaJson(locationCommand, location, locationStatusData);
                BasicMdmLocationItem item = locationProvider.createLocationItem(location);
                final InstantLocationRequest request = new InstantLocationRequest(requestId, item, locationCommand, meta);

                // The sends run off the UI thread; only Travel-Finish, Travel-Start and Check-in
                // go through instantLocationSender here, while Location and Check-out rely on the
                // log and the fallback request below.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (locationCommand.equals("Travel-Finish")) {
                            instantLocationSender.sendInstantLocation(request, true);
                            // Cleared only after the send returns, so the refresh below shows
                            // travel as finished.
                            appPreferences.setTravelJobJson(null);
                            appPreferences.setTravelSessionTimestamp(null);
                            appPreferences.setTravelSessionId(null);
                        } else if (locationCommand.equals("Travel-Start")) {
                            instantLocationSender.sendInstantLocation(request, true);
                        } else if (locationCommand.equals("Check-in")) {
                            instantLocationSender.sendInstantLocation(request, true);
                        }

                        BasicDashboardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BasicDashboardActivity.this.refreshCheckinTime();
                                BasicDashboardActivity.this.refreshCheckinFallback();
                                BasicDashboardActivity.this.updateTravelButton();

                                // Only check-out passes status data, so only check-out opens the
                                // details screen, with the stored work start unboxed to long; its
                                // result returns as code 6.
                                if (locationStatusData != null) {
                                    Intent intent = buildDetailIntent(meta, appPreferences.getWorkSessionTimestamp());
                                    BasicDashboardActivity.this.startActivityForResult(intent, 6);
                                }
                            }
                        });
                    }
                });
                t.start();
                // Runs on the callback's thread right after the send thread starts, so the log
                // entry may come before the send finishes.
                activityLogStore.logLocationEvent(requestId, location, locationCommand);
                // When the location fails the check, the user is told a location is being
                // requested and a separate request with the same id and meta is sent.
                if (!isLocationOk) {
                    Toast.makeText(BasicDashboardActivity.this, BasicDashboardActivity.this.getString(R.string.location_requesting_message), Toast.LENGTH_LONG).show();
                    locationProvider.sendInstantRequest(requestId, locationCommand, meta);
                }
            }
        });
    }

    /**
     * The session id, start time and job are stored before the report is sent, so the refresh
     * after the send shows the running session.
     */
    private void checkIn(String jobJson) {
        String checkInSessionId = UUID.randomUUID().toString();
        appPreferences.setWorkSessionId(checkInSessionId);
        appPreferences.setWorkSessionTimestamp(Calendar.getInstance().getTimeInMillis());
        appPreferences.setJobJson(jobJson);
        sendLocationEvent("Check-in");
        Toast.makeText(this, getString(R.string.checkin) + "...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same order as checkIn, with the travel keys; the check-in button is disabled by the refresh
     * that follows.
     */
    private void startTravel(String jobJson) {
        String travelSessionId = UUID.randomUUID().toString();
        appPreferences.setTravelSessionId(travelSessionId);
        appPreferences.setTravelSessionTimestamp(Calendar.getInstance().getTimeInMillis());
        appPreferences.setTravelJobJson(jobJson);
        sendLocationEvent("Travel-Start");
        Toast.makeText(this, getString(R.string.start_travel) + "...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a photo result that carries its URI in the data intent; File(URI) accepts only
        // absolute file: URIs and throws on other schemes.
        if (requestCode == 1337) { // If photo taken
            if (resultCode == RESULT_OK) {
                final Uri resultUri = data.getData();
                if (resultUri != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.description);
                    final EditText input = new EditText(this);
                    int inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    input.setInputType(inputType);
                    dialog.setView(input);
                    dialog.setPositiveButton(R.string.send_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String description = input.getText().toString();

                            String imagePath = resultUri.toString();
                            URI imageUri = URI.create(imagePath);
                            File imageFile = new File(imageUri);
                            sendPhotoMessage(imageFile, description);
                            Toast.makeText(BasicDashboardActivity.this, getString(R.string.basic_mdm_photo_sending), Toast.LENGTH_LONG).show();

                            AppLogger.verbose("BasicDashboardActivity", "photo path: " + imageFile.getAbsolutePath() + " size: " + imageFile.length());
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
                    dialog.show();
                } else {
                    AppLogger.error("BasicDashboardActivity", "Photo not taken");
                }
            }
        } else if (requestCode == 1) { // Customer chosen for check-in
            if (resultCode == RESULT_OK) {
                String jobJson = data.getStringExtra("selectedCustomer");
                AppLogger.debug("BasicDashboardActivity", "onActivityResult: " + jobJson);
                checkIn(jobJson);
            }
        } else if (requestCode == 4) {
            String filePath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A FileProvider URI's path names the shared root, not the file, so the file's own path is used.
                filePath = this.photoPath;
            } else {
                // Below Android N photoUri is a file: URI, so it converts straight to a file path.
                filePath = new File(URI.create(this.photoUri.toString())).getAbsolutePath();
            }

            // OK opens the preview, which returns as code 5; any other result deletes the target
            // file so nothing stays at that path.
            if (resultCode == RESULT_OK) {
                // Show the Photo in the PhotoSendingPreviewActivity
                Intent imagePreview = buildPhotoPreviewIntent(filePath, this.photoUri);
                startActivityForResult(imagePreview, 5);
            } else {
                Toast.makeText(this, R.string.canceled, Toast.LENGTH_SHORT).show();
                AppUtils.deleteFile(filePath);
            }
        } else if (requestCode == 5) {
            // The description comes from the preview, but the image file is rebuilt from the saved
            // photoPath or photoUri.
            if (resultCode == RESULT_OK) {
                String description = data.getStringExtra("description");
                File imageFile;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageFile = new File(this.photoPath);
                } else {
                    imageFile = new File(URI.create(this.photoUri.toString()));
                }
                sendPhotoMessage(imageFile, description);
                Toast.makeText(this, getString(R.string.basic_mdm_photo_sending), Toast.LENGTH_LONG).show();

                AppLogger.verbose("BasicDashboardActivity", "photo path: " + imageFile.getAbsolutePath() + " size: " + imageFile.length());
            } else {
                Toast.makeText(this, R.string.canceled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 6) {
            // OK from the details screen ends the work session by clearing its job, timestamp and
            // id; any other result leaves the user checked in.
            if (resultCode == RESULT_OK) {
                appPreferences.setJobJson(null);
                appPreferences.setWorkSessionTimestamp(null);
                appPreferences.setWorkSessionId(null);

                BasicDashboardActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BasicDashboardActivity.this.refreshCheckinTime();
                        BasicDashboardActivity.this.updateCheckinButton();
                        Toast.makeText(BasicDashboardActivity.this, BasicDashboardActivity.this.getString(R.string.location_sent_message), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * The URI is passed as a string next to the path, so the preview gets both forms of the same
     * file.
     */
    private Intent buildPhotoPreviewIntent(String filePath, Uri photoUri) {
        Intent intent = new Intent(this, PhotoSendingPreviewActivity.class);
        intent.putExtra("file_path", filePath);
        intent.putExtra("photo_uri", photoUri.toString());
        return intent;
    }

    /**
     * Does nothing when no activity can handle image capture; otherwise it picks the target file
     * and launches the camera with request code 4.
     */
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile(".jpg");
            // Stored before launch so the result handler and the saved state can find the file.
            photoPath = photoFile.getAbsolutePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N, passing a file: URI to another app throws, so a FileProvider URI
                // is used; the authority must match the provider declared for the app.
                photoUri = FileProvider.getUriForFile(this, "de.iotiq.android.gbs.provider", photoFile);
            } else {
                photoUri = Uri.fromFile(photoFile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, 4);
        }
    }

    /**
     * Builds only a File object with a timestamp name such as yyyy-MM-dd-HH-mm-ss.jpg; no file is
     * created here, and two photos in the same second get the same name.
     */
    private File createImageFile(String fileExtension) {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        String newFileName = timeStamp + fileExtension;

        boolean isAndroidForWork = AppUtils.isAndroidForWork(this);
        File imagesFolder;
        // In a work profile on Android N and later, images go to a workProfileImages folder in
        // internal storage; a failed mkdirs is only logged.
        if (isAndroidForWork && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String path = getFilesDir().getAbsolutePath();
            imagesFolder = new File(path, "workProfileImages");
            if (!imagesFolder.exists() && !imagesFolder.mkdirs()) {
                Log.e("BasicDashboardActivity", "createMediaFile: WorkProfileImages dir not created");
            }
            imagesFolder = new File(imagesFolder, timeStamp + fileExtension);
        } else {
            // Otherwise the app-specific external folder gbs-camera holds the image.
            imagesFolder = new File(getExternalFilesDir("gbs-camera"), newFileName);
        }
        return imagesFolder;
    }

    /**
     * Sends the photo as a broadcast message with its description, addressed to admin, plus meta
     * built for the Photo command.
     */
    private void sendPhotoMessage(File imageFile, String description) {
        if (imageFile == null) {
            AppLogger.error("BasicDashboardActivity", "file not exist");
            return;
        }
        Intent broadcastIntent = new Intent("com.lannomex.android.action.SEND_MESSAGE");

        // Below Android N the path comes from the file argument; from N on, photoPath is sent
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            broadcastIntent.putExtra("attachment_path", Uri.fromFile(imageFile).getPath());
        } else {
            broadcastIntent.putExtra("attachment_path", this.photoPath);
        }
        // The package name limits the broadcast to that app.
        broadcastIntent.setPackage("de.iotiq.android.gbs");
        broadcastIntent.putExtra("receiver", "admin");
        broadcastIntent.putExtra("fromBasicMdm", true);
        broadcastIntent.putExtra("quickPhoto", true);
        broadcastIntent.putExtra("date_sent", new Date().getTime());
        broadcastIntent.putExtra("content", description);
        broadcastIntent.putExtra("encrypted", false);

        String meta = locationProvider.buildMeta("Photo", null);
        broadcastIntent.putExtra("meta", meta);

        // Only receivers holding the given permission get this broadcast.
        sendBroadcast(broadcastIntent, "com.lannomex.android.bormdm.BROADCASTER");
    }

    /**
     * Formats check-in and check-out times as HH:mm and the time between them, e.g. 08:15 to 16:40
     * gives 08:25, as extras for the details screen.
     */
    private Intent buildDetailIntent(String meta, long checkinTime) {
        SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        Calendar checkinTimeCalendar = Calendar.getInstance();
        checkinTimeCalendar.setTimeInMillis(checkinTime);
        String startTimeStr = hourMinuteFormat.format(checkinTimeCalendar.getTime());
        long checkoutTime = new Date().getTime();
        checkinTimeCalendar.setTimeInMillis(checkoutTime);
        String endTimeStr = hourMinuteFormat.format(checkinTimeCalendar.getTime());
        String durationStr = formatDuration(checkoutTime - checkinTime);

        Intent detailIntent = new Intent(this, GetDetailActivity.class);
        detailIntent.putExtra("metaData", meta);
        detailIntent.putExtra("startTimeStrData", startTimeStr);
        detailIntent.putExtra("endTimeStr", endTimeStr);
        detailIntent.putExtra("durationData", durationStr);

        return detailIntent;
    }

    /**
     * Takes whole hours, then whole minutes of the rest, dropping seconds and padding each below
     * 10 with a zero: 9,000,000 ms gives 2 hours and 30 minutes, "02:30"; hours are not capped, so
     * 100 hours shows as "100:00".
     */
    private String formatDuration(long durationMillis) {

        String durationStr;
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        durationMillis = durationMillis - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis);

        if (hours < 10 && minutes < 10) {
            durationStr = "0" + hours + ":" + "0" + minutes;
        } else if (hours < 10) {
            durationStr = "0" + hours + ":" + minutes;
        } else if (minutes < 10) {
            durationStr = hours + ":" + "0" + minutes;
        } else {
            durationStr = hours + ":" + minutes;
        }
        return durationStr;
    }
}
