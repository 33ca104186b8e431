/*
 * Keeps usage entries in one SQLite table. insert writes an entry and stores the generated row id
 * back into it, update rewrites the row with that id, and findByIdentity reads the newest row of
 * an identity through the newEntry hook. getEntryDate returns the latest stored date, and prune
 * deletes rows dated before today's local midnight. At schema version 1, onUpgrade discards all
 * stored data.
 */
package com.lannomex.android.bormdm.app.management.usagelimit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * Daily usage entries, one row per identity and day.
 */
public class UsageDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "usage_entry";
    /**
     * The cursor indexes in findByIdentity follow this order, from 0 for _id to 5 for updated;
     * reordering it breaks those reads.
     */
    private static final String[] COLUMNS = {"_id", "identity", "label", "date", "duration", "updated"};

    public UsageDatabase(Context context) {
        super(context, "usage_limit.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, identity TEXT, label TEXT, "
                + "date INTEGER, duration INTEGER, updated INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table, so every stored entry is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insert(UsageEntry entry) {
        ContentValues values = toValues(entry);
        // Identity is written only here; toValues leaves it out, so update never changes it.
        values.put("identity", entry.identity);
        // SQLiteDatabase.insert returns -1 on failure, which leaves the entry with the same id it
        // starts with.
        entry.id = getWritableDatabase().insert(TABLE, null, values);
    }

    public void update(UsageEntry entry) {
        // An entry that was never inserted still has id -1, so no row matches and nothing changes.
        getWritableDatabase().update(TABLE, toValues(entry), "_id=?", new String[]{String.valueOf(entry.id)});
    }

    /**
     * The newest entry of the identity, or null.
     */
    public UsageEntry findByIdentity(String identity) {
        // Sorts by date, then by id, and keeps one row, e.g. two rows with the same date and ids 4
        // and 7 return row 7.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "identity=?", new String[]{identity},
                null, null, "date DESC, _id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Built through newEntry, so subclasses decide the returned type.
            UsageEntry entry = newEntry(cursor.getString(1));
            entry.id = cursor.getLong(0);
            entry.label = cursor.getString(2);
            entry.date = cursor.getLong(3);
            entry.duration = cursor.getLong(4);
            entry.updated = cursor.getLong(5);
            return entry;
        } finally {
            // Closed on both the empty and the found path.
            cursor.close();
        }
    }

    /**
     * The date of the newest entry, 0 when there is none.
     */
    public long getEntryDate() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(date) FROM " + TABLE, null);
        try {
            // MAX over an empty table still returns one row, holding NULL, so the isNull check is
            // what yields 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Run when a new day starts: drops the entries of earlier days.
     */
    public void prune() {
        // Rows dated exactly at today's midnight are kept, e.g. a row from yesterday 00:00 is
        // deleted and one from today 00:00 stays.
        getWritableDatabase().delete(TABLE, "date<?", new String[]{String.valueOf(startOfToday())});
    }

    /**
     * The entry type that findByIdentity returns.
     */
    protected UsageEntry newEntry(String identity) {
        return new UsageEntry(identity);
    }

    private ContentValues toValues(UsageEntry entry) {
        ContentValues values = new ContentValues();
        values.put("label", entry.label);
        values.put("date", entry.date);
        values.put("duration", entry.duration);
        values.put("updated", entry.updated);
        return values;
    }

    /**
     * Uses the default time zone, so the cutoff moves with the device's zone setting.
     */
    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
