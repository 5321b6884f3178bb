/*
 * Opens the application database, choosing the demo file or the main one, and defines the schema
 * of the configuration and versions tables. forceCreate issues the CREATE statements. forceUpgrade
 * drops both tables and then calls onCreate on the same handle.
 */
package bit.lib.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Класс для объектного создания и управления БД
 */
public class BitDatabaseHelper extends BitSQLiteAssetHelper {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VERSION = "version";
    /**
     * Bound with a single argument, e.g. {"news"}, to match one row.
     */
    public static final String WHERE_ID = COLUMN_ID + "=?";
    public static final String CONFIGURATION_COLUMN_KEY = "key";
    public static final String CONFIGURATION_COLUMN_VALUE = "value";

    public static final String CONFIGURATION_TABLE_NAME = "configuration";
    public static final String VERSIONS_TABLE_NAME = "versions";

    /**
     * Static and not final, so reassigning it changes the file used by helpers created afterwards.
     */
    protected static String DATABASE_NAME = "dbase.db";
    protected static String DATABASE_NAME_DEMO = "demo.db";

    protected BitDatabaseHelper(Context context, int DATABASE_VERSION, boolean external, boolean demo) {
        // demo true opens demo.db, otherwise dbase.db; the null check below only logs, because the
        // super call has already run.
        super(context, demo ? DATABASE_NAME_DEMO : DATABASE_NAME, null, DATABASE_VERSION, external);

        if (context == null) {
            android.util.Log.e("BitDatabaseHelper", "context is null");
        }
    }

    /**
     * при создании БД - создаем таблицы конфигурации и версий
     *
     * @param db - БД
     */
    public void forceCreate(SQLiteDatabase db) {
        Log.w(TAG, "Start onCreate method");

        String DATABASE_CONFIGURATION_CREATE = "CREATE TABLE " + CONFIGURATION_TABLE_NAME + " (" +
                CONFIGURATION_COLUMN_KEY + " TEXT PRIMARY KEY," + CONFIGURATION_COLUMN_VALUE + " TEXT);";
        // key is the primary key, so there is one row per setting name.
        db.execSQL(DATABASE_CONFIGURATION_CREATE);

        String DATABASE_VERSIONS_CREATE = "CREATE TABLE " + VERSIONS_TABLE_NAME + " (" +
                COLUMN_ID + " TEXT PRIMARY KEY," + COLUMN_VERSION + " INTEGER);";
        // Fails if the table already exists, since the statement has no IF NOT EXISTS.
        db.execSQL(DATABASE_VERSIONS_CREATE);
    }

    /**
     * При обновлении БД - удаляем таблицы конфигурации и версий и создаем вновь
     *
     * @param db         - БД
     * @param oldVersion - версия БД
     * @param newVersion - новая версия БД
     */
    public void forceUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Start onUpgrade method");

        String DROP_TABLE = "DROP TABLE IF EXISTS ";
        // IF EXISTS lets the drop succeed when a table was never created.
        db.execSQL(DROP_TABLE + CONFIGURATION_TABLE_NAME);
        db.execSQL(DROP_TABLE + VERSIONS_TABLE_NAME);

        onCreate(db);
    }

}
