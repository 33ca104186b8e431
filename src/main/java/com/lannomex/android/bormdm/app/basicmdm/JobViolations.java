/*
 * Builds a JSON array of rule violations for a job. The only check is distance: a positive job
 * distance adds one object of the form {"distance": value}, and a distance of zero or less leaves
 * the array empty.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.location.Location;

import com.lannomex.android.bormdm.app.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobViolations {

    private void addDistanceViolation(JSONArray violations, Job job, Location location) {
        try {
            if(job.getDistance() > 0) {
                JSONObject distanceViolation = new JSONObject();
                distanceViolation.put("distance", job.getDistance() );
                violations.put(distanceViolation);
            }
        } catch (JSONException e) {
            // A JSONException is only logged; the caller still gets the array as far as it was
            // filled.
            AppLogger.error("JobViolations", "getViolationsFor: ", e);
        }
    }

    public JSONArray getViolations(Job job, String userName, Location location, Long phoneStatus) {
        JSONArray violations = new JSONArray();
        addDistanceViolation(violations, job, location);
        return violations;
    }
}
