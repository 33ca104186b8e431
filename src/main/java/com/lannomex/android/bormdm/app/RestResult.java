package com.lannomex.android.bormdm.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Server reply envelope {status, code, message, data}; status is "success", "fail" or "error".
 */
public class RestResult extends SerializableModel {

    private String status;
    private JsonElement code;
    private String message;
    private JsonElement data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The data as JSON text, or null when absent.
     */
    public String getData() {
        return data == null || data.isJsonNull() ? null : data.toString();
    }

    /**
     * An Integer for a numeric code, otherwise its text; null when absent.
     */
    public Object getCode() {
        if (code == null || code.isJsonNull()) {
            return null;
        }
        if (code.isJsonPrimitive() && ((JsonPrimitive) code).isNumber()) {
            return code.getAsInt();
        }
        return code.isJsonPrimitive() ? code.getAsString() : code.toString();
    }
}
