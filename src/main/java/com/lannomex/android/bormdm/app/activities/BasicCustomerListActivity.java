/*
 * Shows customers fetched from the server around the device's location, nearest first, and lets
 * the user pick one. In check-in and travel mode the pick is returned to the caller as JSON;
 * otherwise the pick is opened in a maps app. onCreate reads the mode from the request code and
 * wires the views, then calls fetchLastLocation. A non-null last location or a swipe refresh calls
 * loadCustomers, and each later location update re-sorts the list. The `customers` list is shared
 * with the adapter, and `selectedCustomer` controls the floating button. Results from the
 * add-customer screen come back through onCreate, so loadCustomers can preselect the new customer
 * by id.
 */
package com.lannomex.android.bormdm.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmClient;
import com.lannomex.android.bormdm.app.basicmdm.Customer;
import com.lannomex.android.bormdm.app.basicmdm.CustomerListAdapter;
import com.lannomex.android.bormdm.app.basicmdm.DateTypeAdapter;
import com.lannomex.android.bormdm.app.basicmdm.RecyclerItemClickListener;
import com.lannomex.android.bormdm.app.location.LocationPollScheduler;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.iotiq.android.gbs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Displays selectable customers, after newly added customer creation it selects it on list.
 */
public class BasicCustomerListActivity extends Activity {
    /**
     * Turned on in onCreate and turned off only inside loadCustomers, on success, on failure, or
     * on the early return when no location is known.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView jobsRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CustomerListAdapter customerAdapter;
    /**
     * The same list object is handed to the adapter, so it is cleared, refilled and sorted in
     * place and must not be reassigned, or the adapter would keep showing the old list.
     */
    private List<Customer> customers = new ArrayList<>();
    private BasicMdmClient customerService;
    private Context context;
    private Button addNewCustomerButton;
    /**
     * JSON of a customer, read from the bundle key "NewCustomerData"; while it is non-null, every
     * load tries to select the customer with the same id.
     */
    private String newCustomerData;
    /**
     * Null until a row is tapped or a new customer is matched; it decides whether the fab shows
     * and which customer is returned or opened.
     */
    private Customer selectedCustomer;
    private FloatingActionButton fab;
    /**
     * Null until the first fix; loadCustomers and sortCustomersByDistance do nothing while it is
     * null.
     */
    private Location lastLocation;
    private FusedLocationProviderClient fusedLocationClient;
    private TextView emptyResultView;
    private TextView descriptionView;
    private SelectionType selectionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_customer_list);
        // The bundle can also be the result extras passed in by onActivityResult, which is how
        // data from the add-customer screen arrives.
        if (savedInstanceState != null) {
            newCustomerData = savedInstanceState.getString("NewCustomerData");
        }
        context = this;

        Intent intent = getIntent();
        // Request code 1 means check-in and 3 means travel; any other value, including the default
        // 0 when the extra is missing, means my jobs.
        int requestCode = intent.getIntExtra("requestCode", 0);
        if (requestCode == 1) {
            selectionType = SelectionType.CHECKIN;
        } else if (requestCode == 3) {
            selectionType = SelectionType.TRAVEL;
        } else {
            selectionType = SelectionType.MY_JOBS;
        }

        fab = findViewById(R.id.fab);
        // The handlers can dereference selectedCustomer because updateFabState shows the fab only
        // when a customer is selected.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionType == SelectionType.CHECKIN) {
                    returnCheckInCustomer();
                } else if (selectionType == SelectionType.TRAVEL) {
                    returnTravelCustomer();
                } else {
                    openMaps();
                }
            }
        });
        // No customer is selected yet, so the fab starts hidden; fab must be assigned before this
        // call.
        updateFabState();

        jobsRecyclerView = findViewById(R.id.jobsRecyclerView);
        emptyResultView = findViewById(R.id.empty_result_view);
        emptyResultView.setVisibility(View.GONE);

        addNewCustomerButton = findViewById(R.id.addNewCustomerBtn);
        addNewCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AddNewCustomerMapActivity.class);
                // The result is handled in onActivityResult, which checks only the result code and
                // not this request code.
                startActivityForResult(intent, 1);
            }
        });

        descriptionView = findViewById(R.id.description);
        if (selectionType == SelectionType.CHECKIN) {
            descriptionView.setText(R.string.select_customer_for_work);
        } else if (selectionType == SelectionType.TRAVEL) {
            descriptionView.setText(R.string.select_customer_for_travel);
        } else {
            descriptionView.setText(R.string.customers);
        }

        jobsRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        jobsRecyclerView.setLayoutManager(layoutManager);
        jobsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        jobsRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        jobsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), jobsRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards against a tap on a row that no longer exists after a refresh shortened
                // the list.
                if (customers.size() > position) {
                    selectedCustomer = customers.get(position);
                    // A completed or too-far customer is still selected and highlighted in
                    // check-in mode, but updateFabState then hides the fab, so it cannot be
                    // returned; the toast says why.
                    if (selectionType == SelectionType.CHECKIN) {
                        if (selectedCustomer.isCompleted()) {
                            Toast.makeText(BasicCustomerListActivity.this, R.string.job_already_completed, Toast.LENGTH_SHORT).show();
                        } else if (!selectedCustomer.isDistanceValid()) {
                            Toast.makeText(BasicCustomerListActivity.this, R.string.job_is_too_far, Toast.LENGTH_SHORT).show();
                        }
                    }
                    updateFabState();
                    customerAdapter.setSelectedPosition(position);
                    customerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        jobsRecyclerView.setAdapter(customerAdapter);

        // The second argument is true only in check-in mode.
        customerAdapter = new CustomerListAdapter(customers, selectionType == SelectionType.CHECKIN);
        jobsRecyclerView.setAdapter(customerAdapter);
        customerService = new BasicMdmClient(this);

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCustomers();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.basic_dashboard_button_color, R.color.basic_dashboard_bg,
            R.color.green, R.color.job_list_selected);
        // The spinner shows until loadCustomers finishes.
        swipeRefreshLayout.setRefreshing(true);
        context = this;
        fetchLastLocation();
    }

    private void openMaps() {
        try {
            double originLat = selectedCustomer.getLocation().getLatitude();
            double originLng = selectedCustomer.getLocation().getLongitude();
            String markerName = Uri.encode(selectedCustomer.getLocationName());
            // Locale.ENGLISH keeps a decimal point in the numbers, for example 52.5 becomes
            // "52.500000" rather than "52,500000", so the geo URI stays parseable; the name is
            // URI-encoded because it becomes the marker label in parentheses.
            String url = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)", originLat, originLng, originLat, originLng, markerName);
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.no_maps_activity, Toast.LENGTH_SHORT).show();
        }
    }

    private void returnCheckInCustomer() {
        Intent returnIntent = new Intent();
        // The Date adapter is registered here as well as in loadCustomers, so both use the same
        // handling for Date fields; the caller reads the "selectedCustomer" extra.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
        returnIntent.putExtra("selectedCustomer", gson.toJson(selectedCustomer));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Same result as check-in; the caller tells the two apart only by the request code it used.
     */
    private void returnTravelCustomer() {
        Intent returnIntent = new Intent();
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
        returnIntent.putExtra("selectedCustomer", gson.toJson(selectedCustomer));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Suppresses the RestrictedApi lint warning raised for the fab calls below.
     */
    @SuppressLint ("RestrictedApi")
    private void updateFabState() {
        if (selectionType == SelectionType.CHECKIN) {
            // In check-in mode a customer can be started only if one is selected, its distance is
            // valid and it is not completed.
            if ((selectedCustomer == null) || !selectedCustomer.isDistanceValid() || selectedCustomer.isCompleted()) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.VISIBLE);
            }
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_time_start_white));
        } else {
            if (selectedCustomer == null) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.VISIBLE);
            }
            if (selectionType == SelectionType.TRAVEL) {
                fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_commute_white_24));
            } else {
                fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_map_white_24));
            }
        }
    }

    /**
     * Each update replaces lastLocation, recomputes distances and re-sorts the list. Sorting moves
     * rows, so the highlight is found again with indexOf on the selected object.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            lastLocation = locationResult.getLastLocation();
            AppLogger.debug("BasicCustomerListActivity", "onLocationResult: " + lastLocation.getAccuracy() + " - " + lastLocation.getProvider());
            sortCustomersByDistance();
            if (selectedCustomer != null) {
                customerAdapter.setSelectedPosition(customers.indexOf(selectedCustomer));
            }
            customerAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The client is only created once location permission was granted
        if (fusedLocationClient != null) {
            // Stops updates while the activity is not visible; onResume starts them again.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    /**
     * Needs either fine or coarse location; with neither granted it only shows the permission
     * notification, and no location or customers are loaded.
     */
    public void fetchLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AndroidHelper helper = new AndroidHelper(this);
            helper.showLocationPermissionNotification();
        } else {
            LocationPollScheduler scheduler = new LocationPollScheduler(this);
            scheduler.notifyProviderState();
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation can return null when no fix is cached. In that case nothing
                    // loads here, and the first list comes only from a swipe refresh after an
                    // update has set lastLocation.
                    if (location != null) {
                        lastLocation = location;
                        loadCustomers();
                    }
                }
            });
            startLocationUpdates();
        }
    }

    /**
     * Asks for high-accuracy updates every 10 s, at most every 5 s, and only after a move of 10 m
     * or more. They are delivered on the looper of the calling thread, which is the main thread
     * for lifecycle calls.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
            .PERMISSION_GRANTED) {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setSmallestDisplacement(10);
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            }
            fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Fetches customers near lastLocation, replaces the list, sorts it and refreshes the empty
     * view, then applies any pending new-customer selection.
     */
    private void loadCustomers() {
        // Customers are fetched by position, so nothing can be loaded before a location is known
        if (lastLocation == null) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        customerService.fetchCustomers(lastLocation.getLatitude(), lastLocation.getLongitude(),
            new Callback<List<Customer>>() {
                @Override
                public void success(List<Customer> result, Response response) {
                    swipeRefreshLayout.setRefreshing(false);
                    customers.clear();
                    customers.addAll(result);
                    // Sorting before notifying makes the first list shown already ordered by
                    // distance.
                    sortCustomersByDistance();
                    customerAdapter.notifyDataSetChanged();
                    if (customers.isEmpty()) {
                        emptyResultView.setVisibility(View.VISIBLE);
                    } else {
                        emptyResultView.setVisibility(View.GONE);
                    }

                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
                    if (newCustomerData != null) {
                        // The customer decoded from JSON is only used for its id; on a match,
                        // selectedCustomer is switched to the list's own object so that later
                        // indexOf calls find it.
                        selectedCustomer = gson.fromJson(newCustomerData, Customer.class);
                        for (int i = 0; i < customers.size(); i++) {
                            if (customers.get(i).get_id().equals(selectedCustomer.get_id())) {
                                selectedCustomer = customers.get(i);
                                // In check-in mode the loop stops only on a selectable match; a
                                // completed or too-far match shows a toast and is not highlighted.
                                if (selectionType == SelectionType.CHECKIN) {
                                    if (selectedCustomer.isCompleted()) {
                                        Toast.makeText(BasicCustomerListActivity.this, R.string.job_already_completed, Toast.LENGTH_SHORT).show();
                                    } else if (selectedCustomer.isDistanceValid()) {
                                        customerAdapter.setSelectedPosition(i);
                                        updateFabState();
                                        customerAdapter.notifyDataSetChanged();
                                        break;
                                    } else {
                                        Toast.makeText(BasicCustomerListActivity.this, R.string.job_is_too_far, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    customerAdapter.setSelectedPosition(i);
                                    updateFabState();
                                    customerAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    } else {
                        // Without pending new-customer data, any highlight is cleared after a
                        // reload.
                        customerAdapter.setSelectedPosition(-1);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the previous list stays as it was; only the spinner stops and an
                    // error toast appears.
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, R.string.getting_customers_error_text, Toast.LENGTH_LONG).show();
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            onCreate(data.getExtras());
        } else if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void sortCustomersByDistance() {
        if (lastLocation == null) {
            return;
        }
        // Each customer stores its own distance to the current location before sorting, so
        // getDistance in the comparator reads fresh values.
        for (Customer customer : customers) {
            customer.setDistanceTo(lastLocation);
        }
        Collections.sort(customers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Orders by ascending distance, for example a customer 120.0 m away comes before
                // one 850.5 m away.
                return compareDistance((Customer) o1, (Customer) o2);
            }

            public int compareDistance(Customer o1, Customer o2) {
                // Distances are compared exactly, so the order is consistent.
                // Collections.sort is stable, so equal distances keep the server's order.
                return Double.compare(o1.getDistance(), o2.getDistance());
            }
        });
    }

    /**
     * Set once in onCreate from the request code; it picks the description text, the fab action
     * and icon, and whether check-in rules apply.
     */
    private enum SelectionType {
        CHECKIN, MY_JOBS, TRAVEL
    }
}
