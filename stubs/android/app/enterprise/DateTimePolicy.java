// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.Calendar;

public class DateTimePolicy {

    private boolean automaticTime = true;
    private boolean dateTimeChangeEnabled = true;
    private Calendar dateTime;

    DateTimePolicy() {
    }

    public synchronized boolean setAutomaticTime(boolean enable) {
        automaticTime = enable;
        return true;
    }

    public synchronized boolean setDateTime(int day, int month, int year, int hour, int minute, int second) {
        dateTime = Calendar.getInstance();
        dateTime.set(year, month, day, hour, minute, second);
        return true;
    }

    public synchronized boolean setDateTimeChangeEnabled(boolean enable) {
        dateTimeChangeEnabled = enable;
        return true;
    }

    public synchronized boolean isDateTimeChangeEnabled() {
        return dateTimeChangeEnabled;
    }
}
