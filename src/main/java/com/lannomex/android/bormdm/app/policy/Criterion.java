/*
 * Decides whether one policy condition holds at a given moment. The constructor parses and
 * validates the JSON once into minute-of-day, epoch-millisecond and list fields, with -1 marking
 * an absent part. isCriterionMatchedFor then tests each part against the passed Calendar, the last
 * known location and the current Wi-Fi SSID, and returns false at the first part that fails.
 * equals and hashCode cover the same fields that the match uses.
 */
package com.lannomex.android.bormdm.app.policy;

import android.location.Location;

import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition of a policy. Every part present must hold: week days ("days", Calendar.DAY_OF_WEEK
 * values 1-7), a daily time window ("startTime"/"endTime", HH:mm, may cross midnight), a date range
 * ("startDate"/"endDate", yyyy-MM-dd, inclusive), being inside one of "locations" and being on Wi-Fi
 * "wifiSsid". A criterion without parts matches always.
 */
public class Criterion implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Marks an absent time or date part. Minute values from parseMinutes are always 0-1439, so -1
     * cannot clash with a real window.
     */
    private static final int NOT_SET = -1;

    private final List<Integer> days = new ArrayList<Integer>();
    private int startMinute = NOT_SET;
    private int endMinute = NOT_SET;
    private long startDate = NOT_SET;
    private long endDate = NOT_SET;
    private final List<LocationRestriction> locations = new ArrayList<LocationRestriction>();
    private String wifiSsid;

    public Criterion(JSONObject json) throws JSONException, ParseException,
            InvalidDateRestrictionException, InvalidLocationRestrictionException {
        // Days keep their JSON order and duplicates stay. Any value outside SUNDAY (1) to SATURDAY
        // (7) rejects the whole criterion.
        JSONArray daysJson = json.optJSONArray("days");
        if (daysJson != null) {
            for (int i = 0; i < daysJson.length(); i++) {
                int day = daysJson.getInt(i);
                if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
                    throw new InvalidDateRestrictionException("Invalid day: " + day);
                }
                days.add(day);
            }
        }
        // Either key switches the window on, and getString then needs both, so a startTime without
        // an endTime throws JSONException.
        if (json.has("startTime") || json.has("endTime")) {
            startMinute = parseMinutes(json.getString("startTime"));
            endMinute = parseMinutes(json.getString("endTime"));
        }
        // Dates are parsed in the device's default time zone, so the range covers local calendar
        // days. Locale.US keeps the parsing independent of the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (json.has("startDate")) {
            startDate = dateFormat.parse(json.getString("startDate")).getTime();
        }
        if (json.has("endDate")) {
            // Inclusive: the range ends at the end of that day.
            endDate = dateFormat.parse(json.getString("endDate")).getTime() + 24L * 60 * 60 * 1000 - 1;
        }
        // Equal start and end dates pass this check, and the range then spans that one day from
        // its first to its last millisecond.
        if (startDate != NOT_SET && endDate != NOT_SET && endDate < startDate) {
            throw new InvalidDateRestrictionException("End date is before start date");
        }
        JSONArray locationsJson = json.optJSONArray("locations");
        if (locationsJson != null) {
            for (int i = 0; i < locationsJson.length(); i++) {
                locations.add(new LocationRestriction(locationsJson.getJSONObject(i)));
            }
        }
        // An empty string is kept here but is treated later like no Wi-Fi condition.
        wifiSsid = json.optString("wifiSsid", null);
    }

    /**
     * Turns HH:mm into minutes since midnight after trimming each part, so "8:05" gives 8*60+5 =
     * 485. A wrong shape or a non-number raises ParseException, and an out-of-range value such as
     * "24:00" raises InvalidDateRestrictionException.
     */
    private static int parseMinutes(String time) throws ParseException, InvalidDateRestrictionException {
        String[] parts = time.split(":");
        if (parts.length != 2) {
            throw new ParseException("Invalid time: " + time, 0);
        }
        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = Integer.parseInt(parts[1].trim());
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                throw new InvalidDateRestrictionException("Invalid time: " + time);
            }
            return hours * 60 + minutes;
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid time: " + time, 0);
        }
    }

    /**
     * Returns the field itself, so changes by a caller affect this criterion.
     */
    public List<LocationRestriction> getLocations() {
        return locations;
    }

    /**
     * Checks run in the order days, time window, date range, locations, Wi-Fi. The SSID is only
     * queried when every earlier part holds.
     */
    public boolean isCriterionMatchedFor(ConnectivityController connController, Calendar now, Location lastLocation) {
        if (!days.isEmpty() && !days.contains(now.get(Calendar.DAY_OF_WEEK))) {
            return false;
        }
        if (startMinute != NOT_SET) {
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // Both ends are inclusive. For 22:00-06:00 (1320 and 360) start exceeds end, so the
            // window wraps: 23:30 (1410) and 05:00 (300) match, but 12:00 (720) does not. Equal
            // start and end match only that one minute.
            boolean inWindow = startMinute <= endMinute
                    ? minute >= startMinute && minute <= endMinute
                    : minute >= startMinute || minute <= endMinute;
            if (!inWindow) {
                return false;
            }
        }
        long time = now.getTimeInMillis();
        // Compared with the exact instant of now, so the end-of-day offset added in the
        // constructor decides the last matching millisecond.
        if ((startDate != NOT_SET && time < startDate) || (endDate != NOT_SET && time > endDate)) {
            return false;
        }
        // Any one circle is enough. When no location is known, a criterion with locations never
        // matches.
        if (!locations.isEmpty()) {
            boolean inside = false;
            for (LocationRestriction restriction : locations) {
                if (restriction.matches(lastLocation)) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                return false;
            }
        }
        // With a Wi-Fi condition the result is decided here, because every other part has already
        // passed.
        if (wifiSsid != null && !wifiSsid.isEmpty()) {
            String ssid = connController.getWifiSsid();
            // The system reports the SSID in quotes.
            return ssid != null && ssid.replace("\"", "").equals(wifiSsid);
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Criterion that = (Criterion) o;
        // List equality depends on order, so days [2, 3] and [3, 2] make unequal criteria.
        return startMinute == that.startMinute && endMinute == that.endMinute
                && startDate == that.startDate && endDate == that.endDate
                && days.equals(that.days) && locations.equals(that.locations)
                && (wifiSsid != null ? wifiSsid.equals(that.wifiSsid) : that.wifiSsid == null);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals. Each long date is folded to an int by xoring its high
        // and low halves.
        int result = days.hashCode();
        result = 31 * result + startMinute;
        result = 31 * result + endMinute;
        result = 31 * result + (int) (startDate ^ (startDate >>> 32));
        result = 31 * result + (int) (endDate ^ (endDate >>> 32));
        result = 31 * result + locations.hashCode();
        result = 31 * result + (wifiSsid != null ? wifiSsid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds a readable summary and turns minutes back into HH:mm, so 485 prints as 08:05.
        StringBuilder text = new StringBuilder();
        if (!days.isEmpty()) text.append("days ").append(days).append(' ');
        if (startMinute != NOT_SET) {
            text.append(String.format(Locale.US, "%02d:%02d-%02d:%02d ",
                    startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));
        }
        if (!locations.isEmpty()) text.append(locations).append(' ');
        if (wifiSsid != null) text.append("Wi-Fi ").append(wifiSsid);
        return text.toString().trim();
    }
}
