/*
 * Shares one writable SQLite handle per instance. openDB opens it, and closeDB closes it only when
 * the count of open calls drops back to zero, so nested open/close pairs on one instance reuse it.
 * Data methods act on that handle and need an earlier openDB. update is a transactional upsert,
 * and subclasses name the table through getTableName and the helper through newDatabaseHelper.
 * Most methods are synchronized on the instance.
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

public abstract class BitStoreManagerNew {
    public static String Lock = "dblock";
    protected BitDatabaseHelper mOpenHelper;
    protected SQLiteDatabase wdb;
    protected Context context;
    protected String TAG;

    protected int writeableIterations = 0;
    protected int db_ver;

    /**
     * Number of openDB calls not yet matched by closeDB.
     */
    private int activeDatabaseCount = 0;

    public boolean delete_while_update = false;

    public BitStoreManagerNew(Context context, int db_ver) {
        this.db_ver = db_ver;
        mOpenHelper = newDatabaseHelper(context, db_ver);
        this.context = context;

        TAG = getClass().getSimpleName();
    }

    protected abstract BitDatabaseHelper newDatabaseHelper(Context context, int db_ver);

    /**
     * Открытие функции для записи
     */
    public synchronized void openDB() {
        // The handle is fetched again on every call and replaces wdb, even while earlier opens are
        // outstanding.
        wdb = getWritableDatabase();
        activeDatabaseCount++;
    }

    /**
     * Завершение работы с функцией записи в базу SQLite
     */
    public synchronized void closeDB() {
        try {
            // Not clamped at zero: an unmatched closeDB leaves the count negative, and the next
            // balanced pair then never closes the handle. Example: one open and two closes give
            // -1; a further open and close return it to -1.
            activeDatabaseCount--;
            if (activeDatabaseCount == 0 && wdb != null && wdb.isOpen()) {
                wdb.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Фабричная функция для получения объекта работы с базой SQLite на запись
     *
     * @return объект работы с базой SQLite на запись
     * @throws SQLiteException
     */
    protected synchronized SQLiteDatabase getWritableDatabase() {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Opens once with no retry; a failure is logged and rethrown to the caller.
            writeableIterations = 0;
            return db; //return of writable database
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues values) {
        // Requires an open handle; with wdb still null, this throws.
        return wdb.insert(table, nullColumnHack, values);
    }

    public synchronized long update(String table, String nullColumnHack, ContentValues values, String whereClause, String[] whereArgs) {
        long result = 0;
        // Delete and insert run in one transaction, so the old row is rolled back if insert
        // throws. An insert returning -1 does not throw, so the delete still commits.
        if (delete_while_update) {
            wdb.beginTransaction();
            try {
                wdb.delete(table, whereClause, whereArgs);
                result = wdb.insert(table, nullColumnHack, values);
                wdb.setTransactionSuccessful();
            } finally {
                wdb.endTransaction();
            }
        } else {
            wdb.beginTransaction();
            try {
                // count(*) yields exactly one row, so the total is read without fetching the
                // matching rows. For "_id=?" with {"news"}, a stored row gives 1 and update
                // returns 1; no row gives 0 and insert returns the new row id.
                Cursor cursor = wdb.rawQuery("SELECT count(*) AS total FROM " + table + " WHERE " + whereClause, whereArgs);
                long count = 0;
                if (cursor.moveToFirst()) {
                    count = cursor.getLong(cursor.getColumnIndex("total"));
                }
                cursor.close();
                //если данные уже есть - то обновляем
                if (count > 0) {
                    result = wdb.update(table, values, whereClause, whereArgs);
                    //если данные еще нет - то добавляем
                } else {
                    result = wdb.insert(table, nullColumnHack, values);
                }
                // Without this call, endTransaction rolls the work back.
                wdb.setTransactionSuccessful();
            } finally {
                wdb.endTransaction();
            }
        }
        return result;
    }

    public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return update(table, null, values, whereClause, whereArgs);
    }

    public synchronized void deleteAll() {
        openDB();
        deleteTables();
        closeDB();
    }

    protected synchronized void deleteTables() {
        // Removes all rows but keeps the table.
        wdb.delete(getTableName(), null, null);
    }

    protected abstract String getTableName();

    protected synchronized Hashtable<String, Long> parseDataVersions(Cursor cursor) {
        Hashtable<String, Long> result = new Hashtable<String, Long>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex(BitDatabaseHelper.COLUMN_ID));
                // Only a null _id skips a row, because the boxed getLong value cannot be null.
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

    public synchronized Hashtable<String, Long> getAllVersions(String tableName) {
        // openDB counts opens, so a caller that already opened the handle keeps it open after the
        // closeDB below.
        openDB();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);

        Cursor cursor = queryBuilder.query(
                wdb,
                null,
                null,
                null,
                null,
                null,
                null);

        Hashtable<String, Long> versions = parseDataVersions(cursor);
        closeDB();
        return versions;
    }

    /**
     * функция удаления из базы
     *
     * @param table - таблица
     * @param id    - идентификатор
     */
    public synchronized void deleteRecord(String table, String id) {
        boolean needOpenAndCloseWritableDB = false;
        if (wdb == null) {
            needOpenAndCloseWritableDB = true;
        }
        // Opens a temporary handle only when none is held or the held one was closed; an open
        // handle is left for its owner.
        if (!needOpenAndCloseWritableDB) {
            if (!wdb.isOpen()) {
                needOpenAndCloseWritableDB = true;
            }
        }
        if (needOpenAndCloseWritableDB) {
            openDB();
        }
        wdb.delete(table, BitDatabaseHelper.COLUMN_ID + "=?", new String[]{id});
        if (needOpenAndCloseWritableDB) {
            closeDB();
        }
    }

    public synchronized void deleteRecord(String id) {
        deleteRecord(getTableName(), id);
    }

    public Hashtable<String, Long> getAllVersions() {
        return getAllVersions(getTableName());
    }

}
