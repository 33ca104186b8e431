/*
 * Converts java.util.Date to and from JSON for the Basic-MDM Gson instances. write emits only the
 * millisecond UTC form, or JSON null. read accepts JSON null, a JSON number, a string in either
 * pattern tried in order, and finally a string of digits; anything else throws JsonParseException.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gson adapter for Date: writes ISO-8601 UTC (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'); reads that form,
 * the same without milliseconds, epoch milliseconds, or null.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    /**
     * Order matters in read, which tries the millisecond form first; write uses only the first
     * pattern.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};

    /**
     * SimpleDateFormat is not thread-safe, so a new one is made per call instead of being shared.
     * The Z in the patterns is a literal, so the UTC zone must be set for the text to be read and
     * written as UTC.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(format(PATTERNS[0]).format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // A JSON number is taken as epoch milliseconds; for example, 1500 becomes 1.5 seconds
        // after the epoch.
        if (in.peek() == JsonToken.NUMBER) {
            return new Date(in.nextLong());
        }
        String text = in.nextString();
        for (String pattern : PATTERNS) {
            try {
                return format(pattern).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        // Last resort for epoch milliseconds sent as a string; for example, "1500" is read as 1500
        // ms.
        try {
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            throw new JsonParseException("Cannot parse date: " + text);
        }
    }
}
