// Stand-in for the Places SDK's autocomplete box (Places is not served and needs Google's servers): a support Fragment whose search text is looked up with the platform Geocoder and passed to the listener.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private static final int STATUS_NOT_FOUND = 9012;

    private final List<Place.Field> placeFields = new ArrayList<>();
    private PlaceSelectionListener listener;

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> fields) {
        placeFields.clear();
        placeFields.addAll(fields);
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain text box stands in for the real search bar, which opens the Places autocomplete
        // screen; a search action on nonempty text starts the lookup.
        final EditText box = new EditText(inflater.getContext());
        box.setSingleLine(true);
        box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String query = v.getText().toString().trim();
                if (query.isEmpty()) {
                    return false;
                }
                lookUp(new Geocoder(v.getContext()), query);
                return true;
            }
        });
        return box;
    }

    /** Looks the text up off the main thread and reports the first match (or an error) on it. */
    private void lookUp(final Geocoder geocoder, final String query) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address found = null;
                try {
                    List<Address> addresses = Geocoder.isPresent() ? geocoder.getFromLocationName(query, 1) : null;
                    if (addresses != null && !addresses.isEmpty()) {
                        found = addresses.get(0);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    found = null;
                }
                final Address address = found;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (address == null) {
                            listener.onError(new Status(STATUS_NOT_FOUND, "No place found for " + query));
                        } else {
                            String name = address.getFeatureName() != null ? address.getFeatureName() : query;
                            // Name and address fall back to the typed text when the match lacks
                            // them, and the ID field stays null even when asked, unlike the real
                            // SDK, which fills these fields from Google's Places service.
                            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query;
                            // Like the real SDK, a field that was not asked for stays null.
                            listener.onPlaceSelected(new Place(
                                    placeFields.contains(Place.Field.NAME) ? name : null,
                                    placeFields.contains(Place.Field.ADDRESS) ? line : null,
                                    placeFields.contains(Place.Field.LAT_LNG) ? new LatLng(address.getLatitude(), address.getLongitude()) : null));
                        }
                    }
                });
            }
        }, "AutocompleteLookup").start();
    }
}
