/*
 * Stores QueueItem objects in an SQLite table, DbQueue, whose rows hold an integer _id and the
 * item turned into bytes by Java object serialization. push writes a row and stores the row id
 * back into the item. popItem reads the row with the smallest _id and can delete it, while
 * getItems, popAt and update work on rows by id or position. Open databases are cached in a static
 * map keyed by database name, so all instances built with the same name share one SQLiteDatabase.
 * A row whose bytes name a class that can no longer be loaded is deleted when it is read, so it
 * does not block the head of the queue.
 */
package com.lannomex.android.bormdm.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentQueue<T extends QueueItem>  extends SQLiteOpenHelper
{
    /**
     * Static and shared by all instances; entries are added by getDatabase, and nothing in this
     * class removes or closes them.
     */
    private static volatile Map<String, SQLiteDatabase> sessionDatabases = new ConcurrentHashMap<>();
    private final String databaseName;

    public PersistentQueue(Context context, String databaseName)
    {
        // The version is fixed at 1; raising it would run onUpgrade, which drops every queued row.
        super(context, databaseName, null, 1);

        this.databaseName = databaseName;
    }

    /**
     * Adds item to db queue.
     *
     * @param item the item to add to the queue
     */
    public long push(T item)
    {
        try
        {
            // An item that already carries an id is inserted under that id; a clash with an
            // existing row makes insert return -1.
            Long queueId = item.getQueueId();

            // The cast throws ClassCastException for an item that is not Serializable; the outer
            // catch logs it and -1 is returned.
            byte[] objectStream = serialize((Serializable) item);
            SQLiteDatabase db = getDatabase();

            ContentValues values = new ContentValues();
            if (queueId != null)
            {
                values.put("_id", queueId);
            }

            values.put("object_data", objectStream);

            long insertId = db.insert("DbQueue", null, values);
            if (insertId == -1)
            {
                AppLogger.error("DbQueue", "Cannot push item: " + item);
            }
            else
            {
                // Writing the row id back lets later update and deleteItem calls find this row.
                item.setQueueId(insertId);
            }

            return insertId;
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "Exception at push", e);
        }

        return -1;
    }

    /**
     * Updates item of db queue.
     *
     * @param item the item to update in the queue
     */
    public boolean update(T item)
    {
        Long queueId = item.getQueueId();
        // Without an id there is no row to match, so the item must come from push or from a read
        // first.
        if (queueId == null)
        {
            AppLogger.warn("DbQueue", "queueId is null cannot update");
            return false;
        }

        SQLiteDatabase dbRead = getDatabase();
        try
        {
            byte[] objectStream = serialize((Serializable) item);

            ContentValues values = new ContentValues();
            values.put("object_data", objectStream);

            int updateCount = dbRead.update(
                    "DbQueue",
                    values,
                    "_id=?",
                    new String[]{String.valueOf(queueId)}
            );
            // Zero updated rows means no row has this id, for example because it was already
            // deleted, and that is reported as false.
            return updateCount != 0;
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "IOException at pop", e);
        }
        return false;
    }

    /**
     * Creates the queue table.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String sqlTableDef = "CREATE TABLE DbQueue(_id INTEGER PRIMARY KEY,object_data BLOB)";
        db.execSQL(sqlTableDef);
    }

    /**
     * Drops table and recreate
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Old rows are not migrated; the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS DbQueue");
        onCreate(db);
    }

    /**
     * Returns the next item of the queue without removing it.
     */
    public T pop()
    {
        return popItem(false);
    }

    /**
     * Returns the next item of the queue and removes it.
     */
    public T peek()
    {
        return popItem(true);
    }

    public void clear()
    {
        SQLiteDatabase database = getDatabase();
        database.execSQL("DELETE FROM DbQueue");
    }

    /**
     * Returns at most count rows from table
     */
    public List<T> getItems(int count)
    {
        List<T> itemList = new ArrayList<>();
        try
        {
            SQLiteDatabase dbRead = getDatabase();
            // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
            Cursor cursor = dbRead.rawQuery("SELECT  * FROM DbQueue", null);

            int currentIndex = 0;
            // looping through all rows and adding to list
            if (cursor.moveToFirst())
            {
                do
                {
                    long queueId = cursor.getLong(0);
                    byte[] objectData = cursor.getBlob(1);
                    try
                    {
                        T item = (T) deserialize(objectData);
                        item.setQueueId(queueId);
                        itemList.add(item);
                    }
                    catch (IOException e)
                    {
                        AppLogger.error("DbQueue", "IOException at getAllItems", e);
                    }
                    catch (ClassNotFoundException | IllegalArgumentException e)
                    {
                        AppLogger.error("DbQueue", "Exception at getAllItems", e);
                        deleteItem(queueId);
                    }

                    // Failed rows also count toward the limit. For example, with count 3 and five
                    // rows only the first three rows are read, even if one of them fails. With
                    // count 0 or less the first row is still read before this check breaks the
                    // loop.
                    if (++currentIndex >= count)
                    {
                        break;
                    }
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "Exception at getAllItems!", e);
        }

        return itemList;
    }

    /**
     * Returns all rows from table
     */
    public List<T> getAllItems()
    {
        // Reads are capped at 10000 rows, so a larger table is only partly returned.
        return getItems(10000);
    }

    public int getItemCount()
    {
        try
        {
            SQLiteDatabase dbRead = getDatabase();
            // All rows are selected just to count them; any error gives 0.
            Cursor cursor = dbRead.rawQuery("SELECT  * FROM DbQueue", null);
            int count = cursor.getCount();

            cursor.close();
            return count;
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "Exception at getItemCount", e);
        }

        return 0;
    }

    public long pushBasicMdmItem(T item)
    {
        return push(item);
    }

    public void removeById(long queueId)
    {
        deleteItem(queueId);
    }

    public void deleteItem(long queueId)
    {
        try
        {
            SQLiteDatabase db = getDatabase();
            db.delete("DbQueue", "_id = ?", new String[]{String.valueOf(queueId)});
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "Exception at deleteItem", e);
        }
    }

    public T popAt(int index)
    {
        T item = null;

        Cursor cursor = null;
        try
        {
            SQLiteDatabase dbRead = getDatabase();
            // Rows are ordered by _id, so index 0 is the row pop returns and index 1 the next; the
            // row is not deleted.
            String selectQuery = "SELECT * FROM DbQueue ORDER BY _id LIMIT 1 OFFSET " + index;
            cursor = dbRead.rawQuery(selectQuery, null);

            if (cursor.moveToFirst())
            {

                long id = cursor.getLong(0);
                byte[] objectData = cursor.getBlob(1);

                try
                {
                    item = (T) deserialize(objectData);
                    item.setQueueId(id);
                }
                catch (ClassNotFoundException e)
                {
                    // Only ClassNotFoundException deletes the row here; other failures reach the
                    // outer catch, which closes the cursor and returns whatever item was set.
                    AppLogger.error("DbQueue", "ClassNotFoundException at pop", e);
                    deleteItem(id);
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "Exception at pop", e);
            if (cursor != null)
            {
                cursor.close();
            }
            return item;
        }

        try
        {
            cursor.close();
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "Exception at pop", e);
        }

        return item;
    }

    private T popItem(boolean remove)
    {
        T item = null;
        try
        {
            SQLiteDatabase dbRead = getDatabase();
            // The subquery picks the smallest _id, so the head is the lowest id, not the latest
            // insert; an empty table yields no row and null.
            String selectQuery = "SELECT * FROM DbQueue WHERE _id=(SELECT MIN(_id) FROM DbQueue)";
            Cursor cursor = dbRead.rawQuery(selectQuery, null);

            if (cursor.moveToFirst())
            {
                long id = cursor.getLong(0);
                byte[] objectData = cursor.getBlob(1);

                try
                {
                    item = (T) deserialize(objectData);
                    item.setQueueId(id);
                    // With remove set, the row is deleted only after its item has been read back,
                    // so a readable row is never deleted without being returned.
                    if (remove)
                    {
                        deleteItem(id);
                    }
                }
                catch (ClassNotFoundException | InvalidClassException e)
                {
                    AppLogger.error("DbQueue", "ClassNotFoundException at pop", e);
                    deleteItem(id);
                }
                catch (IOException e)
                {
                    // Other read errors leave the row in place, and null is returned.
                    AppLogger.error("DbQueue", "IOException at pop", e);
                }
            }

            cursor.close();
        }
        catch (Exception e)
        {
            AppLogger.error("DbQueue", "Exception at pop", e);
        }
        return item;
    }

    /**
     * Serializes object to byte array
     */
    private byte[] serialize(Serializable obj) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(obj);

        // Closing the stream flushes its buffered data into the byte array before it is copied
        // out.
        o.close();
        return b.toByteArray();
    }

    /**
     * Reconstructs object from byte array
     */
    private Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream b = new ByteArrayInputStream(bytes);
        ObjectInputStream o = new ObjectInputStream(b);
        Object obj = o.readObject();

        o.close();
        return obj;
    }

    private SQLiteDatabase getDatabase()
    {
        // The first check skips the lock once the name is cached; the second, under a lock on the
        // class, stops two threads from each opening and storing a database for the same name.
        if (!sessionDatabases.containsKey(databaseName))
        {
            synchronized (PersistentQueue.class)
            {
                if (!sessionDatabases.containsKey(databaseName))
                {
                    // The first time the file is opened, getWritableDatabase runs onCreate, which
                    // creates the table.
                    SQLiteDatabase database = getWritableDatabase();
                    sessionDatabases.put(databaseName, database);
                }
            }
        }

        return sessionDatabases.get(databaseName);
    }
}
