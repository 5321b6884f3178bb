/*
 * Holds a database helper and hands out readable and writable SQLite handles, retrying a failed
 * open with a newly built helper. Callers pair prepareWriteDB or prepareReadDB with the matching
 * close, or use closeDB for both. The writable handle sits in an inner wrapper that reopens it
 * when closed and implements update as an upsert. Subclasses supply the helper through
 * newDatabaseHelper and the clearing step through deleteTables, and can read a versions table into
 * an id-to-version map.
 */
package bit.lib.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.Log;

import java.util.Hashtable;

/**
 * Базовый класс для работы с базой SQLite
 */
public abstract class BitStoreManager {
    /**
     * Static, so every instance of this class synchronizes on one object when opening handles.
     */
    public static String Lock = "dblock";
    protected BitDatabaseHelper mOpenHelper;
    protected SQLiteDatabase rdb;
    protected WriteableDatabaseInstance wdb;
    protected Context context;
    protected String TAG;

    /**
     * Counts consecutive failed opens; reset to 0 on success and otherwise kept across calls.
     */
    protected int writeableIterations = 0;
    protected int readableIterations = 0;
    protected int db_ver;

    /**
     * When true, the wrapper's update deletes matching rows and inserts, instead of checking for
     * them first.
     */
    public boolean delete_while_update = false;

    public BitStoreManager(Context context, int db_ver) {
        this.db_ver = db_ver;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // fields are initialized.
        mOpenHelper = newDatabaseHelper(context, db_ver);
        this.context = context;

        TAG = getClass().getSimpleName();
    }

    protected abstract BitDatabaseHelper newDatabaseHelper(Context context, int db_ver);

    /**
     * Открытие функции для записи
     */
    public void prepareWriteDB() {
        // Pair with closeWriteDB before calling again, since the earlier wrapper is replaced here,
        // not closed.
        wdb = new WriteableDatabaseInstance();
    }

    /**
     * Завершение работы с функцией записи в базу SQLite
     */
    public void closeWriteDB() {
        wdb.close();
        Log.i(TAG, "closeWriteDB");
    }

    /**
     * Открытие функции для чтения из базы SQLite
     */
    public void prepareReadDB() {
        rdb = getReadableDatabase();
    }

    /**
     * Завершение работы с функцией чтения базы SQLite
     */
    public void closeReadDB() {
        rdb.close();
        Log.i(TAG, "closeReadDB");
    }

    /**
     * Closes whichever handles exist; the fields keep their objects, so later code checks isOpen
     * rather than null.
     */
    public void closeDB() {
        Log.i(TAG, "closeWriteDB");
        if (wdb != null) {
            wdb.close();
        }
        Log.i(TAG, "closeReadDB");
        if (rdb != null) {
            rdb.close();
        }
    }

    /**
     * Фабричная функция для получения объекта работы с базой SQLite на запись
     *
     * @return объект работы с базой SQLite на запись
     * @throws SQLiteException
     */
    protected SQLiteDatabase getWritableDatabase() {
        synchronized (Lock) {
            SQLiteDatabase db;
            SQLiteException e = null;
            try {
                Log.i(TAG, "getWritableDatabase");
                db = mOpenHelper.getWritableDatabase();
                Log.i(TAG, "open Writable db, writeableIterations = " + writeableIterations);
                // Success resets the count, so the next failure gets the full number of retries.
                writeableIterations = 0;
                return db; //return of writable database
            } catch (SQLiteException se) {
                e = se;
                writeableIterations++;
                Log.v(TAG, "rectreated DatabaseHelper, writeableIterations = " + writeableIterations);
                // The replacement comes from newDatabaseHelper, so it opens the same database file.
                mOpenHelper = newDatabaseHelper(context, db_ver);
                // Retries recursively while holding the lock; the monitor is reentrant, so the
                // nested call does not block. Starting from a count of 0, the tenth failed attempt
                // brings the count to 10 and the exception is thrown.
                if (writeableIterations < 10) {
                    return getWritableDatabase();
                }
            }

            Log.e(TAG, e.getMessage());
            throw e; //if more or equals then 10 - throw exception
        }
    }

    /**
     * Фабричная функция для получения объекта работы с базой SQLite на чтение
     *
     * @return объект работы с базой SQLite на чтение
     * @throws SQLiteException
     */
    protected SQLiteDatabase getReadableDatabase() {
        Log.i(TAG, "readableIterations =" + readableIterations);
        SQLiteDatabase db = null;
        synchronized (Lock) {
            // With no helper, it returns null rather than throwing.
            if (mOpenHelper != null) {
                SQLiteException e = null;
                try {
                    Log.i(TAG, "getReadableDatabase");
                    db = mOpenHelper.getReadableDatabase();
                    Log.i(TAG, "open Readable db, readableIterations = " + readableIterations);
                    readableIterations = 0;
                    return db; //return of readable database
                } catch (SQLiteException se) {
                    e = se;
                    readableIterations++;
                    Log.v(TAG, "rectreated DatabaseHelper, readableIterations = " + readableIterations);
                    mOpenHelper = newDatabaseHelper(context, db_ver);
                    // Same bound as the writable path: up to ten attempts from a zero count, and
                    // the count stays at its value if all of them fail.
                    if (readableIterations < 10) {
                        return getReadableDatabase();
                    }
                }
                Log.e(TAG, e.getMessage());
                throw e; //if more or equals then 10 - throw exception
            }
            Log.i(TAG, "mOpenHelper is null");
            return null;
        }

    }

    /**
     * Holds one writable handle and reopens it through getWritableDatabase whenever it is null or
     * closed, so delete, insert and update still work after an outside close.
     */
    public class WriteableDatabaseInstance {

        SQLiteDatabase db;

        public WriteableDatabaseInstance() {
            db = getWritableDatabase();
        }

        private SQLiteDatabase instance() {
            if (db == null || !db.isOpen()) {
                db = getWritableDatabase();
                return db;
            }
            return db;
        }

        public int delete(String table, String selection, String[] selectionArgs) {
            return instance().delete(table, selection, selectionArgs);
        }

        public long insert(String table, String nullColumnHack, ContentValues values) {
            return instance().insert(table, nullColumnHack, values);
        }

        /**
         * nullColumnHack goes only to insert. Without delete_while_update, it counts matching rows
         * first: one or more runs update and returns the affected-row count, none runs insert and
         * returns the new row id or -1. The two statements are not wrapped in a transaction.
         */
        public long update(String table, String nullColumnHack, ContentValues values, String whereClause, String[] whereArgs) {
            long result = 0;
            if (delete_while_update) {
                instance().delete(table, whereClause, whereArgs);
                result = instance().insert(table, nullColumnHack, values);
            } else {
                Cursor cursor = instance().rawQuery("SELECT * FROM " + table + " WHERE " + whereClause, whereArgs);
                long count = cursor.getCount();
                cursor.close();
                //если данные уже есть - то обновляем
                if (count > 0) {
                    result = instance().update(table, values, whereClause, whereArgs);
                    //если данные еще нет - то добавляем
                } else {
                    result = instance().insert(table, nullColumnHack, values);
                }
            }
            return result;
        }

        public void close() {
            try {
                // Any exception, including one from a null handle, is caught and ignored.
                db.close();
            } catch (Exception e) {
            }
        }

        public void execSQL(String text) {
            // Uses the held handle directly, without the reopen check the other methods make.
            db.execSQL(text);
        }

    }

    public void deleteAll() {
        prepareWriteDB();
        deleteTables();
        closeWriteDB();
    }

    protected abstract void deleteTables();

    protected Hashtable<String, Long> parseDataVersions(Cursor cursor) {
        Hashtable<String, Long> result = new Hashtable<String, Long>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex(BitDatabaseHelper.COLUMN_ID));
                // getLong returns a primitive that is boxed here, so version is never null and
                // only a null _id skips a row.
                Long version = cursor.getLong(cursor.getColumnIndex(BitDatabaseHelper.COLUMN_VERSION));
                if (id != null && version != null) {
                    result.put(id, version);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public Hashtable<String, Long> getAllVersions(String tableName) {
        // Opens its own readable handle and closes it at the end, independent of rdb.
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);

        Cursor cursor = queryBuilder.query(
                db,
                null,
                null,
                null,
                null,
                null,
                null);

        Hashtable<String, Long> versions = parseDataVersions(cursor);
        db.close();
        return versions;
    }

    /**
     * функция удаления из базы
     *
     * @param table - таблица
     * @param id    - идентификатор
     */
    public void deleteRecord(String table, String id) {
        // A temporary handle is opened and closed when no wrapper exists or its handle was closed.
        // An open wrapper is left open for its owner.
        boolean needOpenAndCloseWritableDB = false;
        if (wdb == null || !wdb.db.isOpen()) {
            needOpenAndCloseWritableDB = true;
        }
        if (needOpenAndCloseWritableDB) {
            prepareWriteDB();
        }
        wdb.delete(table, BitDatabaseHelper.COLUMN_ID + "=?", new String[]{id});
        if (needOpenAndCloseWritableDB) {
            closeWriteDB();
        }
    }

}
