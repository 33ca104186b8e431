/*
 * Lets the user pick a customer location on a Google map, either by tapping the map or by choosing
 * a Places autocomplete result, and then hands it to AddNewCustomerActivity. A GoogleApiClient for
 * fused location is built in onCreate, connected in onStart and disconnected in onStop, and
 * location updates run from onResume to onPause while it is connected. onConnected seeds
 * currentLocation from the last known fix; the first onLocationChanged moves the camera and
 * dismisses the waiting dialog. Both selection paths set selectedPlace, which decides whether the
 * send button is visible. The add screen's result for request code 1 is passed straight back to
 * this screen's caller, and then this screen finishes.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.basicmdm.LocationInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import de.iotiq.android.gbs.R;

import java.util.Arrays;

public class AddNewCustomerMapActivity extends FragmentActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    private Context context;
    private GoogleMap map;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location currentLocation;
    /**
     * Set once the first fix arrives. Only that first update moves the camera, so later fixes
     * don't pull the view away from where the user panned.
     */
    private boolean firstLocationReceived = false;
    private LocationManager locationManager;
    private ImageButton mapTypesButton;
    private ImageView gpsSelfButton;
    private Button sendDetailButton;
    /**
     * Stays null until a place is chosen. The send button is hidden while it is null, which keeps
     * openAddCustomer from running without a selection.
     */
    private LocationInfo selectedPlace;

    private ProgressDialog progressDialog;
    /**
     * Kept so checkGpsEnabled, called from both onCreate and onResume, does not stack a second
     * alert over one already showing.
     */
    private AlertDialog gpsAlertDialog;

    /*
     * Entry Point
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_customer_map);
        context = this;

        //setup map-specific buttons
        sendDetailButton = (Button) findViewById(R.id.sendDetailBtn);
        sendDetailButton.setOnClickListener(this);
        mapTypesButton = (ImageButton) findViewById(R.id.mapTypesButton);
        mapTypesButton.setOnClickListener(this);
        gpsSelfButton = (ImageView) findViewById(R.id.gpsSelfButton);
        gpsSelfButton.setOnClickListener(this);
        // selectedPlace is still null at this point, so this call hides the send button.
        updateSendButtonVisibility();

        // Initialize the SDK(Places API)
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        }

        // Setup continues even when GPS is off; the alert shown in that case finishes the activity
        // from any of its buttons.
        checkGpsEnabled();
        setupPlaces();
        buildGoogleApiClient();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            // The map arrives asynchronously. Until onMapReady runs, map is null and the camera
            // and marker helpers return early.
            mapFragment.getMapAsync(this);
        }
    }

    /*
     * Create a location request object
     */
    private void createLocationRequest() {
        AppLogger.verbose("message", "createlocationrequest");
        locationRequest = new LocationRequest();
        // Asks for updates every 10 s but accepts them as often as every 5 s, with high-accuracy
        // priority.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Builds the GoogleApiClient
     */
    private synchronized void buildGoogleApiClient() {
        AppLogger.verbose("message", "Building GoogleApiClient");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // locationRequest must exist before onConnected calls startLocationUpdates, so it is
        // created together with the client.
        createLocationRequest();
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // connect returns at once; onConnected or onConnectionFailed follows later.
            apiClient.connect();
        } catch (RuntimeException e) {
            AppLogger.error("message", "Exception in onStart: " + e.getMessage());
            // A runtime failure while starting closes the screen instead of leaving it without a
            // working client.
            finish();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            checkGpsEnabled();
            // Requesting Location Updates if service is connected
            if (apiClient.isConnected()) {
                // On the first resume the client is normally still connecting, so updates start
                // from onConnected instead; this branch covers returning to the screen after
                // onPause.
                startLocationUpdates();
            }
        } catch (RuntimeException e) {
            AppLogger.error("message", "Exception in onStart: " + e.getMessage());
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping Location Updates
        if (apiClient.isConnected()) {
            // Mirrors onResume, so updates stop while the screen is not in the foreground.
            stopLocationUpdates();
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        } catch (NullPointerException e) {
            AppLogger.error("message", "Exception in onStop: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        try {
            super.onDestroy();
        } catch (NullPointerException ex) {
            AppLogger.error("message", "Exception in onDestroy: " + ex.getMessage());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // If no location available yet then display progress dialog.
        if (currentLocation == null) {
            showProgressDialog(getResources().getString(R.string.location_progress_dialog_title),
                    getResources().getString(R.string.location_progress_dialog_message));
        }
        // Can return null when no fix is cached. moveCameraTo ignores null, and the first
        // onLocationChanged then moves the camera instead.
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        moveCameraTo(currentLocation);
        // Receive updates of location
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        AppLogger.warn("message", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
     * The method calls apiClient.connect() so as to recreate lost google api connection
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting calls onConnected again, which requests location updates again.
        apiClient.connect();
    }

    /*
     * Display progress dialog while retrieving last known location.
     */
    private void showProgressDialog(String title, String message) {
        // Check for gps is enabled
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(context.LOCATION_SERVICE);
        }
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Skipped when GPS is off, where checkGpsEnabled's alert takes its place, and also skipped
        // while a progress dialog is already visible.
        if (isGpsEnabled && (progressDialog == null || !progressDialog.isShowing())) {
            progressDialog = new ProgressDialog(this) {
                @Override
                public void onBackPressed() {
                    dismiss();
                    AddNewCustomerMapActivity.this.finish();
                }
            };
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /*
     * Hide progress dialog
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
     * Start receiving location update
     */
    private void startLocationUpdates() {
        // Fixes are delivered to onLocationChanged. Each caller calls this only while apiClient is
        // connected: onConnected runs on connection, and onResume checks first.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /*
     * Stop receiving location update
     */
    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    private void moveCameraTo(final Location target) {
        // Either value can be null early on: the location before any fix, the map before
        // onMapReady.
        if (target == null || map == null) {
            return;
        }
        double lat = target.getLatitude();
        double lng = target.getLongitude();
        // Uses zoom 16, the same level the Places listener passes to selectPlace.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lng), 16f));
    }

    private void selectPlace(LatLng location, float zoom, String title, String address) {
        if (map == null) {
            return;
        }
        // Clearing removes the earlier marker, so only one selection is ever drawn.
        map.clear();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
        MarkerOptions options = new MarkerOptions().position(location).title(title);
        if (map.addMarker(options) != null) {
            // Unlike a map tap, a Places result carries a name and an address, which later prefill
            // the add-customer form.
            selectedPlace = new LocationInfo(title, address, location.latitude, location.longitude);
        }
        updateSendButtonVisibility();
    }

    /*
     * Click Handler
     */
    @Override
    public void onClick(View view) {
        if (view.equals(mapTypesButton)) {
            showMapTypeMenu();
        } else if (view.equals(gpsSelfButton)) {
            centerOnLocation();
        } else if (view.equals(sendDetailButton)) {
            // The button is visible only while selectedPlace is set, so selectedPlace is non-null
            // here.
            openAddCustomer();
        }
    }

    private void openAddCustomer() {
        Intent intent = new Intent(context, AddNewCustomerActivity.class);
        // These keys must match the ones AddNewCustomerActivity reads, including the leading space
        // in the longitude key.
        intent.putExtra("NewCustomerName", selectedPlace.getName());
        intent.putExtra("NewCustomerAddress", selectedPlace.getAddress());
        intent.putExtra("NewCustomerLatitude", selectedPlace.getLatitude());
        intent.putExtra(" NewCustomerLongitude", selectedPlace.getLongitude());
        // Request code 1 is the value onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    private void centerOnLocation() {
        if (currentLocation != null) {
            moveCameraTo(currentLocation);
        }
    }

    /*
     * Location Handler
     */
    @Override
    public void onLocationChanged(Location location) {
        AppLogger.verbose("message", "onlocationchanged");
        // Only the first fix moves the camera; later fixes just update currentLocation for the two
        // centering buttons.
        if (!firstLocationReceived) {
            moveCameraTo(location);
        }
        firstLocationReceived = true;
        this.currentLocation = location;
        // Dismisses the waiting dialog that onConnected showed, as soon as any fix arrives.
        hideProgressDialog();
    }

    /*
     * Map loaded(asynch) callback
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppLogger.verbose("message", "onMapReady");
        this.map = googleMap;
        // Shows the location dot and the map's own my-location button, whose click is handled
        // below.
        this.map.setMyLocationEnabled(true);
        this.map.setOnMyLocationChangeListener(null);
        this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (currentLocation != null) {
                    moveCameraTo(currentLocation);
                    // Returning true consumes the click, so the map's default centering does not
                    // also run. Returning false lets that default run when no fix is known yet.
                    return true;
                }
                return false;
            }
        });
        // Covers the case where onConnected already stored a location before the map finished
        // loading.
        moveCameraTo(currentLocation);

        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                map.clear();
                Marker addedMarker = map.addMarker(new MarkerOptions().position(latLng));
                if (addedMarker != null) {
                    // A tapped point has only coordinates, so this LocationInfo is built without a
                    // name or an address.
                    selectedPlace = new LocationInfo(latLng.latitude, latLng.longitude);
                    updateSendButtonVisibility();
                }
            }
        });
        Toast.makeText(context, R.string.customer_map_info, Toast.LENGTH_LONG).show();
    }

    private void checkGpsEnabled() {
        // Check for gps is enabled
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(context.LOCATION_SERVICE);
        }
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Declare the AlertDialog Builder
        if (!isGpsEnabled && (gpsAlertDialog == null || !gpsAlertDialog.isShowing())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    AddNewCustomerMapActivity.this);
            // Set the Alert Dialog Title
            alertDialogBuilder.setTitle(R.string.gps_info_notification_title);
            // Set the Alert Dialog Message
            alertDialogBuilder.setMessage(R.string.gps_info_message);
            // Set the Neutral button
            alertDialogBuilder.setNeutralButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AddNewCustomerMapActivity.this.finish();
                        }
                    });

            // Set the Negative button
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.open_gps_settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the system location settings; the screen finishes afterwards
                            // whether or not the settings screen could be started.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                AppLogger.error("message", "ActivityNotFoundException while starting gps settings: " + e.getMessage());
                            }
                            AddNewCustomerMapActivity.this.finish();
                        }
                    });

            // Create the Alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            gpsAlertDialog = alertDialog;

            // Back key closes the screen; all other keys are consumed
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AddNewCustomerMapActivity.this.finish();
                        dialog.dismiss();
                    }
                    // Returning true for every key swallows all key events while the alert is up.
                    return true;
                }
            });

            // Show the Alert Dialog box
            if (!AddNewCustomerMapActivity.this.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    private void showMapTypeMenu() {
        PopupMenu popup = new PopupMenu(this, mapTypesButton);
        popup.getMenuInflater().inflate(R.menu.map_types_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // The item id is passed straight to setMapType, where an unknown id leaves the map
                // unchanged.
                setMapType(id);
                return true;
            }
        });

        popup.show();
    }

    private void setMapType(int id) {
        // A menu choice made before onMapReady is ignored.
        if (map == null) {
            return;
        }

        switch (id) {
            case R.id.map_type_normal:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.map_type_hybrid:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case R.id.map_type_satellite:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.map_type_terrain:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }
    }

    private void updateSendButtonVisibility() {
        if (selectedPlace != null) {
            sendDetailButton.setVisibility(View.VISIBLE);
        } else {
            sendDetailButton.setVisibility(View.GONE);
        }
    }

    private void setupPlaces() {
        // Initialize the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.googlePlacesFragment);
        if (autocompleteFragment != null) {
            // Specify the types of place data to return.
            autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS));
            // Set up a PlaceSelectionListener to handle the response.
            autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    LatLng latLng = place.getLatLng();
                    selectPlace(latLng, 16F, place.getName(), place.getAddress());
                }

                @Override
                public void onError(Status status) {
                    // An error only shows a toast; any earlier selection is kept.
                    Toast.makeText(context, R.string.google_places_error_text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both outcomes are forwarded unchanged to this screen's caller and the map closes, so the
        // flow returns in one step. Other result codes leave the map open.
        if (requestCode == 1) { // customer adding
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED, data);
                finish();
            }
        }
    }
}
