/*
 * Shows a map centred on the device and lets the user report the current position to the log
 * manager or change the map type. Positions come from the fused location provider through a Google
 * API client. The client connects in onStart and disconnects in onStop, and updates run while the
 * activity is resumed and connected. The map arrives asynchronously, so onConnected, the first
 * update and onMapReady each try to move the camera, and whichever finds both a fix and a map does
 * it. A missing GPS provider brings up a dialog that leads out of the activity. A progress dialog
 * waits for the first fix.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.iotiq.android.gbs.R;

import java.util.Date;

public class MapsActivity
        extends FragmentActivity
        implements
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback
{
    /**
     * Google API client is used to support location services and its relevant API.
     */
    private GoogleApiClient apiClient;
    /**
     * Built once in createLocationRequest: a 10 s preferred interval, 5 s fastest interval and
     * high accuracy.
     */
    private LocationRequest locationRequest;
    private GoogleMap map;
    /**
     * The newest fix, taken from getLastLocation on connect and then from each update; while it is
     * null the report button shows a failure.
     */
    private Location lastLocation;
    /**
     * Fetched on demand by whichever of checkGpsEnabled and showProgressDialog runs first.
     */
    private LocationManager locationManager;
    private ProgressDialog progressDialog;
    /**
     * Kept so checkGpsEnabled does not open a second GPS dialog while one is still showing.
     */
    private AlertDialog gpsAlertDialog;

    private Button reportButton;
    private ImageButton mapTypesButton;

    /**
     * Set after the first update, so later updates do not pull the camera away from where the user
     * panned.
     */
    private boolean hasCenteredMap = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any RuntimeException during setup is logged and shown as a toast, and then the activity
        // finishes.
        try
        {
            setContentView(R.layout.activity_maps);
            checkGpsEnabled();
            reportButton = (Button) findViewById(R.id.reportLocationButton);
            reportButton.setOnClickListener(this);

            mapTypesButton = (ImageButton) findViewById(R.id.mapTypesButton);
            mapTypesButton.setOnClickListener(this);

            buildApiClient();

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady arrives later; until then map is null and moveCameraTo does nothing.
            mapFragment.getMapAsync(this);
        }
        catch (RuntimeException ex)
        {
            AppLogger.error("message", "MapActivity isn't started.");

            Toast.makeText(this, R.string.map_activity_not_started_message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Location request for specifying fast and high accuracy setting.
     */
    private void createLocationRequest()
    {
        AppLogger.verbose("message", "createlocationrequest");
        locationRequest = new LocationRequest();
        // Values are in milliseconds: a fix is wanted about every 10 s, but updates are accepted
        // as often as every 5 s.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Builds the Google API Client to work with Location Services.
     */
    private synchronized void buildApiClient()
    {
        AppLogger.verbose("message", "Building GoogleApiClient");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The request must exist before onConnected calls startLocationUpdates.
        createLocationRequest();
    }

    @Override
    public void onStart()
    {
        try
        {
            super.onStart();
            // The connection completes asynchronously and is reported to onConnected or
            // onConnectionFailed.
            apiClient.connect();
        }
        catch (RuntimeException ex)
        {
            AppLogger.error("message", "Exception in onStart: " + ex.getMessage());
            finish();
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            checkGpsEnabled();
            // If the client is not connected yet, updates start from onConnected instead.
            if (apiClient.isConnected())
            {
                startLocationUpdates();
            }
        }
        catch (RuntimeException ex)
        {
            AppLogger.error("message", "Exception in onStart: " + ex.getMessage());
            finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Updates are removed only from a connected client; onConnected requests them again after
        // a reconnect.
        if (apiClient.isConnected())
        {
            stopLocationUpdates();
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            if (apiClient.isConnected())
            {
                apiClient.disconnect();
            }
        }
        catch (NullPointerException ex)
        {
            AppLogger.error("message", "Exception in onStop: " + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();
        }
        catch (NullPointerException ex)
        {
            AppLogger.error("message", "Exception in onDestroy: " + ex.getMessage());
        }
    }

    /**
     * Location services connected.
     * Get the current location and move the map onto it.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        // The waiting dialog is offered only before this activity has any fix, so a reconnect
        // after a fix does not show it again.
        if (lastLocation == null)
        {
            showProgressDialog(getResources().getString(R.string.location_progress_dialog_title),
                    getResources().getString(R.string.location_progress_dialog_message));
        }

        // getLastLocation may return null when no cached fix exists; moveCameraTo ignores null,
        // and the dialog stays up until onLocationChanged.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        moveCameraTo(lastLocation);
        startLocationUpdates();
    }

    /**
     * Connection to Google API services failed. Log the error code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        AppLogger.warn("message",
                "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Google Api services suspended. Try to reconnect it.
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
        // A new connection calls onConnected again, which requests updates again.
        apiClient.connect();
    }

    /**
     * Creates progress dialog.
     *
     * @param title   Title of progress dialog
     * @param message Message of progress dialog
     */
    private void showProgressDialog(String title, String message)
    {
        // The dialog is shown only when the GPS provider is on and no progress dialog is already
        // visible.
        if (locationManager == null)
        {
            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        }

        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if ((progressDialog == null || !progressDialog.isShowing()) && isGpsEnabled)
        {
            // It cannot be cancelled normally, and back closes the whole activity, not only the
            // dialog.
            progressDialog = new ProgressDialog(this)
            {
                @Override
                public void onBackPressed()
                {
                    finish();
                }
            };

            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Dismiss active progress dialog if exists.
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Starts location updates by using fused location provider.
     */
    private void startLocationUpdates()
    {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                apiClient, locationRequest, this);
    }

    /**
     * Stops location updates from fused location provider.
     */
    private void stopLocationUpdates()
    {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                apiClient, this);
    }

    /**
     * Change camera state with given location.
     *
     * @param location The given position
     */
    private void moveCameraTo(Location location)
    {
        // Acts only when both a fix and the map exist, and animates to zoom level 12.
        if (location != null && map != null)
        {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    location.getLatitude(), location.getLongitude()), 12));
        }
    }

    /**
     * Send current position to the log manager.
     */
    public void reportLocation()
    {
        // Logs the last fix, then passes the current time in milliseconds to the helper's
        // time-based log send check.
        ManagementFactory.getInstance().getLogManager(this).logLocation(lastLocation);

        AndroidHelper helper = new AndroidHelper(this);
        helper.checkLogSendTimeBased(this, new Date().getTime());

        Toast.makeText(this, getResources().getString(R.string.location_success_message),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Location service is not available. Notify user about it.
     */
    public void showReportFailure()
    {
        Toast.makeText(this, getResources().getString(R.string.location_failed_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v)
    {
        // One listener serves both buttons, and they are told apart by the view passed in.
        if (v.equals(reportButton))
        {
            if (lastLocation == null)
            {
                showReportFailure();
            }
            else
            {
                reportLocation();
            }
        }
        else if (v.equals(mapTypesButton))
        {
            showMapTypesMenu();
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        AppLogger.verbose("message", "onlocationchanged");
        // Only the first update centres the camera.
        if (!hasCenteredMap)
            moveCameraTo(location);

        hasCenteredMap = true;
        this.lastLocation = location;
        // Any update closes the waiting dialog.
        dismissProgressDialog();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        AppLogger.verbose("message", "onMapReady");
        this.map = googleMap;
        // Turns on the map's own my-location layer and button.
        map.setMyLocationEnabled(true);
        map.setOnMyLocationChangeListener(null);

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener()
        {
            @Override
            public boolean onMyLocationButtonClick()
            {
                // With a known fix, a press moves the camera here and consumes the click;
                // returning false lets the map's default behaviour run.
                if (lastLocation != null)
                {
                    moveCameraTo(lastLocation);
                    return true;
                }
                return false;
            }
        });

        // Covers the case where a fix arrived before the map was ready.
        moveCameraTo(lastLocation);
    }

    /**
     * When the GPS provider is off, shows a dialog that can only be closed by leaving the
     * activity. OK and back both finish it, and the settings button opens location settings and
     * then finishes as well.
     */
    private void checkGpsEnabled()
    {
        if (locationManager == null)
        {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!providerEnabled && (gpsAlertDialog == null || !gpsAlertDialog.isShowing()))
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(R.string.gps_info_notification_title);
            alertDialog.setMessage(R.string.gps_info_message);
            alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });

            alertDialog.setNegativeButton(getResources().getString(R.string.open_gps_settings),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException activityNot)
                            {
                                AppLogger.error("message", "ActivityNotFoundException while starting gps settings: " + activityNot.getMessage());
                            }
                            finish();
                        }
                    });

            AlertDialog gpsSettingsAlertDialog = alertDialog.create();
            gpsSettingsAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        finish();
                        dialog.dismiss();
                    }
                    return true;
                }
            });

            // No dialog is shown on a finishing activity, and gpsAlertDialog is updated only when
            // one is shown.
            if (!this.isFinishing())
            {
                gpsAlertDialog = gpsSettingsAlertDialog;
                gpsSettingsAlertDialog.show();
            }
        }
    }

    private void showMapTypesMenu()
    {
        PopupMenu popupMenu = new PopupMenu(MapsActivity.this, mapTypesButton);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.map_types_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();
                setMapType(id);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Ids other than the four menu entries are ignored, and so is any choice made before the map
     * is ready.
     */
    private void setMapType(int mapTypeId)
    {
        if (map != null)
        {
            switch (mapTypeId)
            {
                case R.id.map_type_normal:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case R.id.map_type_satellite:
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case R.id.map_type_hybrid:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case R.id.map_type_terrain:
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
            }
        }
    }
}
