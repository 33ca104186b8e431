/*
 * Runs a locked launcher screen in one of two kiosk types, read from the starting intent.
 * Single-app mode pins the task and launches one package; multi-app mode pins the task and shows a
 * grid of shortcuts for launchable apps. Each onResume enters the chosen mode again, and starts
 * lock task only when none is active. If the configured package or package list is missing or
 * unusable, it finishes the activity and disables the kiosk launcher entry. An event bus
 * subscription, active between onStart and onStop, rebuilds the grid in multi-app mode, and a
 * password-guarded menu lets the user leave kiosk mode.
 */
package com.lannomex.android.bormdm.app.activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.model.IntHolder;
import com.lannomex.android.bormdm.app.management.device.KioskLauncher;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import de.iotiq.android.gbs.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KioskActivity extends AppCompatActivity
{
    /**
     * Read from the "kiosk_type" extra; null when the extra is absent, and onResume then takes the
     * multi-app path because null is not SINGLE_APP.
     */
    public KIOSK_TYPE kioskType;
    private KioskLauncher kioskLauncher;
    private PackageManager packageManager;
    /**
     * Package names for the multi-app grid, from the "kiosk_packages" extra; null or empty makes
     * enterKioskMode leave the kiosk.
     */
    private ArrayList<String> kioskPackages;
    private LinearLayout appsLayout;
    private TextView batteryView;
    /**
     * Created on the first multi-app onResume and reused afterwards to read the battery
     * percentage.
     */
    private DeviceStateReporter batteryMonitor;
    private PrefManager settings;
    /**
     * Used only in single-app mode; null or a package without a launcher intent makes
     * enterSingleAppKiosk exit.
     */
    private String singleAppPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);

        // Intent extras are read only here, so onResume works from these fields on every later
        // resume.
        this.kioskType = (KIOSK_TYPE) getIntent().getSerializableExtra("kiosk_type");
        this.singleAppPackageName = this.getIntent().getStringExtra("single_app_package_name");
        this.kioskPackages = this.getIntent().getStringArrayListExtra("kiosk_packages");
        Log.e("KioskActivity", "onCreate: kioskPackages=" + kioskPackages);
        kioskLauncher = new KioskLauncher();
        packageManager = getPackageManager();
        settings = new PrefManager(this);

        appsLayout = (LinearLayout) findViewById(R.id.main);
        batteryView = (TextView) findViewById(R.id.battery);
    }

    /**
     * Needs API 23 for getLockTaskModeState. If the target package cannot be launched, it releases
     * a held lock and closes the kiosk. Otherwise it pins the task, shows the app as the only
     * shortcut and launches it at once, so each return to this screen launches it again through
     * onResume.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void enterSingleAppKiosk()
    {
        Log.d("KioskActivity", "setSingleAppKiosk");
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if(singleAppPackageName == null || !hasLaunchIntent(singleAppPackageName))
        {
            // Only LOCK_TASK_MODE_LOCKED is stopped here; any other lock state is left alone.
            if(am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED)
                stopLockTask();

            kioskLauncher.disableKioskActivity(this);
            this.finish();
            return;
        }

        // Starting only from LOCK_TASK_MODE_NONE keeps repeated resumes from calling startLockTask
        // again while a lock is already held.
        if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE)
        {
            startLockTask();
        }

        ArrayList<String> singleton = new ArrayList<String>();
        singleton.add(singleAppPackageName);
        // The single shortcut lets the user start the app again by hand if they come back to this
        // screen.
        populateAppShortcuts(singleton);

        launchApp(singleAppPackageName);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The exit menu is inflated only when the stored kiosk password is non-empty, so without
        // one this screen offers no exit action.
        if (!TextUtils.isEmpty(settings.getKioskPassword()))
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.kiosk, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id == R.id.action_exit_kiosk)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Inflated with a null parent because the dialog supplies its own container through
            // setView.
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_kiosk, null);

            builder.setTitle(R.string.dialog_exit_kiosk_title).setView(dialogView)
                    .setPositiveButton(R.string.action_exit_kiosk, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // The field is read at click time, so it holds whatever was typed into
                            // this dialog instance.
                            EditText passwordText = (EditText) dialogView.findViewById(R.id.password);
                            String password = passwordText.getText().toString();
                            tryExitKiosk(password);
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        return true;
    }

    /**
     * Compares the typed text with the stored kiosk password exactly, and a mismatch only shows a
     * toast. On a match, kiosk mode is exited first and the kiosk-mode policy features are removed
     * after that. An exception in either step is logged and shown as a toast, so a failing
     * exitKiosk also skips the policy removal.
     */
    private void tryExitKiosk(String password)
    {
        try
        {
            if (!settings.getKioskPassword().equals(password))
            {
                Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                return;
            }

            ManagementFactory.getInstance().getDeviceManager(this).exitKiosk();

            PolicyManager.removeFeaturesOfType("samsung_kiosk_mode");
        }
        catch (Exception ex)
        {
            Log.e("KioskActivity", "tryExitingKiosk: ", ex);
            Toast.makeText(this, "Could not exit kiosk mode", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The mode is entered again on every resume, which in single-app mode also launches the
        // target app again.
        if(kioskType == KIOSK_TYPE.SINGLE_APP)
        {
            enterSingleAppKiosk();
        }
        else
        {
            if (batteryMonitor == null)
                batteryMonitor = new DeviceStateReporter(this);

            // The battery text is refreshed only on resume, not while the screen stays in front.
            batteryView.setText(getString(R.string.battery_percent, batteryMonitor.getBatteryStatus().getPercent()));

            enterKioskMode();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events reach this activity only
        // while it is visible; EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any IntHolder event rebuilds the grid, on the main thread because it touches views; the
     * event's value is not read, and single-app mode ignores the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntHolder event)
    {
        if (kioskType == KIOSK_TYPE.KIOSK)
        {
            populateAppShortcuts(kioskPackages);
        }
    }

    /**
     * Uses the same lock and exit steps as the single-app path, but exits only on an absent or
     * empty package list. A list whose packages are all unlaunchable still pins the task and shows
     * an empty grid.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void enterKioskMode()
    {
        Log.d("KioskActivity", "setKioskMode");
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (kioskPackages == null || kioskPackages.isEmpty())
        {
            if(am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED)
                stopLockTask();

            kioskLauncher.disableKioskActivity(this);
            this.finish();
            return;
        }

        if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE)
        {
            startLockTask();
        }

        populateAppShortcuts(kioskPackages);
    }

    /**
     * True only when the package manager has a launcher intent for the package.
     */
    private boolean hasLaunchIntent(String packageName)
    {
        Intent launch = packageManager.getLaunchIntentForPackage(packageName);
        return launch != null;
    }

    private void launchApp(String packageName)
    {
        Log.d("KioskActivity", "launchApp: " + packageName);
        Intent executeIntent = packageManager.getLaunchIntentForPackage(packageName);
        startActivity(executeIntent);
    }

    /**
     * Clears the grid and rebuilds it, putting shortcuts into horizontal rows of getIconColumns()
     * items. Packages that are not installed or have no launcher intent are skipped without
     * advancing position, so they leave no gap. For example, with 4 columns and the packages A,
     * missing, B, C, D, E, the rows are A B C D and then E.
     */
    private void populateAppShortcuts(ArrayList<String> packageNames)
    {
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        PackageManager packageManager = this.getPackageManager();

        appsLayout.removeAllViews();

        int maxColumns = getIconColumns();
        int position = 0;
        for (final String packageName : packageNames)
        {
            try
            {
                ApplicationInfo applicationInfo;
                try
                {
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    if (!hasLaunchIntent(packageName))
                        continue;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    continue;
                }

                // Opens a new row at positions 0, maxColumns, 2*maxColumns and so on.
                if (position % maxColumns == 0)
                {
                    rowLayout = new LinearLayout(this);
                    appsLayout.addView(rowLayout);
                }

                Drawable icon = applicationInfo.loadIcon(packageManager);

                LinearLayout appShortcutLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.kiosk_button, null);
                ImageView appIcon = (ImageView) appShortcutLayout.findViewById(R.id.appIcon);
                appIcon.setImageDrawable(icon);
                TextView appTitle = (TextView) appShortcutLayout.findViewById(R.id.appTitle);
                appTitle.setText(applicationInfo.loadLabel(packageManager));

                // packageName is final, so each click listener keeps its own package.
                appShortcutLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        launchApp(packageName);
                    }
                });

                rowLayout.addView(appShortcutLayout);

                // Advanced only after a shortcut is added, so skipped packages take no grid cell.
                position++;
            }
            catch (Exception ex)
            {
                // A failure for one package is logged and the loop goes on with the next one.
                Log.e("KioskActivity", "populateAppShortcutIcons: ", ex);
            }
        }
    }

    /**
     * Converts the screen width from pixels to dp and fits one 72 dp icon per column. For example,
     * 1080 px at density 3.0 is 360 dp, giving 5 columns; 1200 px at density 2.0 is 600 dp, and
     * 8.33 floors to 8.
     */
    private int getIconColumns()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;
        return (int) Math.floor(dpWidth / 72);
    }

    /**
     * Chooses the kiosk behaviour; it is passed as a serializable intent extra under "kiosk_type".
     */
    public enum KIOSK_TYPE
    {
        SINGLE_APP, KIOSK
    }
}
