package com.belvevex.network.report;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's geocoding service: every Geocoder the app makes names the place a test
 * put here (Robolectric's own ShadowGeocoder keeps its answer per instance, and the app makes a new
 * Geocoder for each lookup).
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    static volatile List<Address> place = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(place.subList(0, Math.min(maxResults, place.size())));
    }
}
