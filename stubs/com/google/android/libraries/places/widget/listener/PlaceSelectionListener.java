// Stand-in for the Places SDK's PlaceSelectionListener (Places is not served and needs Google's servers): told the place chosen in the autocomplete box, or the error.
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {

    void onPlaceSelected(Place place);

    void onError(Status status);
}
