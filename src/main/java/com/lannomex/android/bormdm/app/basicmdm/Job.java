/*
 * Represents a work job, either deserialized from server JSON or assembled from form strings in
 * which each time field has an original value and an optional edited value. The constructors parse
 * the edited values first, then each swap method makes the edited value the primary field and
 * moves the original into the edit field. Distance, duration and display strings are computed
 * lazily from that state; setDistanceTo must run before getDistance, getDistanceStr or
 * isDistanceValid give meaningful results.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.location.Location;

import com.lannomex.android.bormdm.app.SerializableModel;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Job extends SerializableModel {

    /**
     * Distances under 1000 m count as valid and are shown in meters; longer ones are shown in km.
     */
    private static final float DISTANCE_ALLOWED_METERS = 1000;

    private transient float distance;
    private Float latitude;
    private Float longitude;

    private Long duration;
    private String durationStr;
    private Date startDate;
    private Date editStartDate;

    private Date editEndDate;
    private Date endDate;
    private String editDurationStr;
    private String editBreakTime;

    private Integer radius;
    private String breakTime;
    private transient Location location;
    private transient String distanceStr;

    private String _id;
    private String customer;

    private String status;

    private static final String STATUS_COMPLETED = "completed";

    /**
     * Shared by all instances and fixed to the default locale when the class loads; used for the
     * HH:mm parts of getDurationStr.
     */
    private static DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private Customer customerObj;
    private String sign;
    private String authorizedPersonName;
    private String createdBy;
    private String[] details;

    public static Job createTravelJob() {
        return new Job();
    }

    public Job() {
    }

    /**
     * An empty string in any edit parameter counts as "not edited". The end date is swapped before
     * the start date because the start check compares against endDate.
     */
    public Job(String startDate, String editStartDate, String endDate, String editEndDate, String durationStr,
               String editDurationStr, String breakTime, String editBreakTime, Customer customerObj, String createdBy, ArrayList<String> jobDetailsList) {
        this.editStartDate = getDate(editStartDate);
        this.editEndDate = getDate(editEndDate);
        this.editDurationStr = editStrFormater(editDurationStr);
        this.editBreakTime = editStrFormater(editBreakTime);
        endDateSwap(endDate);
        startDateSwap(startDate);
        durationSwap(durationStr);
        breakTimeSwap(breakTime);
        this.customerObj = customerObj;
        this.createdBy = createdBy;
        this.details = getJobDetailsFromList(jobDetailsList);
    }

    public Job(String startDate, String editStartDate, String endDate, String editEndDate, String durationStr,
               String editDurationStr, String breakTime, String editBreakTime, Customer customerObj, String sign, String authorizedPersonName, String createdBy, ArrayList<String> jobDetailsList) {
        this.editStartDate = getDate(editStartDate);
        this.editEndDate = getDate(editEndDate);
        this.editDurationStr = editStrFormater(editDurationStr);
        this.editBreakTime = editStrFormater(editBreakTime);
        endDateSwap(endDate);
        startDateSwap(startDate);
        durationSwap(durationStr);
        breakTimeSwap(breakTime);
        this.customerObj = customerObj;
        this.sign = sign;
        this.authorizedPersonName = authorizedPersonName;
        this.createdBy = createdBy;
        this.details = getJobDetailsFromList(jobDetailsList);
    }


    /**
     * For example, start "22:00" with an edited end of "06:30": endDate becomes today 06:30 and
     * startDate today 22:00, which lies later, so startDate moves back to yesterday 22:00. Without
     * any edit, no shift is applied.
     */
    private void startDateSwap(String sDate) {
        if (editStartDate != null) {
            startDate = editStartDate;
            editStartDate = getDate(sDate);
        } else {
            startDate = getDate(sDate);
        }
        // After the swaps, a non-null edit date means an edited value was supplied and its
        // original parsed; only then is a start later than the end treated as an overnight shift.
        if ((editStartDate != null || editEndDate != null) && (startDateValidation(startDate, endDate))) {
            startDate = getPreviousDate(startDate);
        }
    }

    /**
     * With an edit, endDate takes the edited time and editEndDate keeps the original; without one,
     * the original goes straight into endDate.
     */
    private void endDateSwap(String eDate) {
        if (editEndDate != null) {
            endDate = editEndDate;
            editEndDate = getDate(eDate);
        } else {
            endDate = getDate(eDate);
        }
    }

    /**
     * Same swap as for dates: durationStr shows the edited text when one exists, and
     * editDurationStr keeps the original.
     */
    private void durationSwap(String dStr) {
        if (editDurationStr != null) {
            durationStr = editDurationStr;
            editDurationStr = editStrFormater(dStr);
        } else {
            durationStr = editStrFormater(dStr);
        }
    }

    private void breakTimeSwap(String brTime) {
        if (editBreakTime != null) {
            breakTime = editBreakTime;
            editBreakTime = editStrFormater(brTime);
        } else {
            breakTime = editStrFormater(brTime);
        }
    }

    private String[] getJobDetailsFromList(ArrayList<String> jobDetailsList) {
        String arr[] = jobDetailsList.toArray(new String[0]);
        return arr;
    }

    /**
     * Turns "" into null so empty fields count as unset in the swap checks.
     */
    private String editStrFormater(String edtStr) {
        if (edtStr.equals("")) {
            return null;
        }
        return edtStr;
    }

    /**
     * True for jobs built by the form constructors, since those set neither the id nor the
     * coordinates; server jobs carry an id.
     */
    public boolean isManualJob() {
        return this._id == null && this.latitude == null && this.longitude == null;
    }

    public boolean isDistanceValid() {
        return this.distance < DISTANCE_ALLOWED_METERS;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    private Date getPreviousDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return cal.getTime();
    }

    /**
     * Strictly later only: equal start and end times give false.
     */
    private boolean startDateValidation(Date sDate, Date eDate) {
        if (sDate.compareTo(eDate) > 0) {
            return true;
        }
        return false;
    }

    public String getDistanceStr() {
        return distanceStr;
    }

    public void setDistanceStr(String distanceStr) {
        this.distanceStr = distanceStr;
    }

    public String getId() {
        return _id;
    }

    public String getCustomer() {
        return customer;
    }

    public void setId(String id) {
        this._id = id;
    }

    public boolean isCompleted() {
        return STATUS_COMPLETED.equals(status);
    }

    /**
     * Whole minutes, truncated and cached on first call; 08:00 to 16:30 gives 510, as does
     * yesterday 22:00 to today 06:30.
     */
    public Long getDuration() {
        if (duration == null) {
            duration = (endDate.getTime() - startDate.getTime()) / (1000 * 60);
        }
        return duration;
    }

    @Override
    public String toString() {
        return "Job{" +
                "id='" + _id + '\'' +
                ", durationStr='" + durationStr + '\'' +
                ", customer='" + customer + '\'' +
                ", distanceStr='" + distanceStr + '\'' +
                '}';
    }

    /**
     * Same rule as in Customer: distance to the center minus radius, clamped at 0, then formatted
     * as meters below 1000 and as km with two decimals above.
     */
    public void setDistanceTo(Location location) {
        distance = getLocation().distanceTo(location) - radius;
        distance = distance < 0 ? 0 : distance;
        if (distance < DISTANCE_ALLOWED_METERS) {
            distanceStr = Math.round(distance) + "m";
        } else {
            distanceStr = new DecimalFormat("##.00").format(distance / 1000) + "km";
        }
    }

    public float getDistance() {
        return distance;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    /**
     * Only computed when no duration text was set. With both dates the result looks like "510 min.
     * (08:00 - 16:30)"; otherwise it is the duration field followed by " min.".
     */
    public String getDurationStr() {
        if (this.durationStr == null) {
            if (startDate != null && endDate != null) {
                duration = getDuration();
                durationStr = duration + " min. (" + timeFormat.format(startDate) + " - " + timeFormat.format(endDate) + ")";
            } else {
                durationStr = duration + " min.";
            }
        }

        return durationStr;
    }

    /**
     * A job without an end date, or with an end still in the future, counts as valid.
     */
    public boolean isTimeValid() {
        return this.endDate == null || this.endDate.after(new Date());
    }

    public Location getLocation() {
        if (location == null) {
            location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Parses "HH:mm" onto today's date with seconds and milliseconds set to zero. Input
     * without a colon returns null. Non-numeric parts throw NumberFormatException, which is not
     * caught here.
     */
    private Date getDate(String dateStr) {
        try {
            String[] parts = dateStr.split(":");
            String hourPart = parts[0];
            String minutuPart = parts[1];

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourPart));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minutuPart));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar.getTime();

        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
