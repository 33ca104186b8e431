package com.lannomex.android.bormdm.app.quicksupport;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One remote-control command of a quick support session, read from the push data:
 * "action" is "tap" (x, y), "swipe" (x, y, toX, toY, optional "duration" ms), "key" ("keyCode",
 * an Android KeyEvent code) or "text" ("text"). Coordinates are fractions (0-1) of the screen
 * width and height, so they do not depend on the size of the shared image.
 */
public class QuickSupportCommandParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ACTION_TAP = "tap";
    public static final String ACTION_SWIPE = "swipe";
    public static final String ACTION_KEY = "key";
    public static final String ACTION_TEXT = "text";

    private final String action;
    private float x;
    private float y;
    private float toX;
    private float toY;
    private long duration;
    private int keyCode;
    private String text;

    public QuickSupportCommandParams(JSONObject data) {
        action = data.optString("action");
        switch (action) {
            case ACTION_TAP:
                x = coordinate(data, "x");
                y = coordinate(data, "y");
                break;
            case ACTION_SWIPE:
                x = coordinate(data, "x");
                y = coordinate(data, "y");
                toX = coordinate(data, "toX");
                toY = coordinate(data, "toY");
                duration = data.optLong("duration", 300);
                if (duration <= 0) {
                    throw new IllegalArgumentException("Duration should be greater than zero: " + duration);
                }
                break;
            case ACTION_KEY:
                keyCode = data.optInt("keyCode", -1);
                if (keyCode <= 0) {
                    throw new IllegalArgumentException("Invalid keyCode: " + keyCode);
                }
                break;
            case ACTION_TEXT:
                text = data.optString("text", null);
                if (text == null || text.isEmpty()) {
                    throw new IllegalArgumentException("Text can not be empty");
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid action: " + action);
        }
    }

    private static float coordinate(JSONObject data, String key) {
        double value = data.optDouble(key, Double.NaN);
        if (Double.isNaN(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Invalid " + key + " (0-1): " + data.opt(key));
        }
        return (float) value;
    }

    public String getAction() {
        return action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getToX() {
        return toX;
    }

    public float getToY() {
        return toY;
    }

    public long getDuration() {
        return duration;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getText() {
        return text;
    }
}
