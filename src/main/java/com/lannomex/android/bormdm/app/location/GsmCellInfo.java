/*
 * Holds one serving-cell snapshot together with its neighbour list kept as raw JSON text. toString
 * parses that text into a real array, so the neighbours appear as a nested array rather than a
 * quoted string. equals and hashCode use all five fields, so two snapshots match only when the
 * neighbour text is identical character for character.
 */
package com.lannomex.android.bormdm.app.location;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The serving GSM cell (cid, mcc, mnc, lac; -1 when unknown) and its neighbours as JSON array text.
 * toString gives the JSON object sent to the server.
 */
public class GsmCellInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int cid;
    private final int mcc;
    private final int mnc;
    private final int lac;
    private final String neighbors;

    public GsmCellInfo(int cid, int mcc, int mnc, int lac, String neighbors) {
        this.cid = cid;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.neighbors = neighbors;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("cid", cid);
            json.put("mcc", mcc);
            json.put("mnc", mnc);
            json.put("lac", lac);
            // A null neighbour list becomes an empty array. Malformed text throws, and the
            // exception is logged; the result then holds only the four numbers already put.
            json.put("neighbors", neighbors != null ? new JSONArray(neighbors) : new JSONArray());
        } catch (JSONException e) {
            AppLogger.error("GsmCellInfo", "JSONException at toString", e);
        }
        return json.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GsmCellInfo that = (GsmCellInfo) o;
        return cid == that.cid && mcc == that.mcc && mnc == that.mnc && lac == that.lac
                && (neighbors != null ? neighbors.equals(that.neighbors) : that.neighbors == null);
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31; int overflow simply wraps around.
        int result = cid;
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + lac;
        result = 31 * result + (neighbors != null ? neighbors.hashCode() : 0);
        return result;
    }
}
