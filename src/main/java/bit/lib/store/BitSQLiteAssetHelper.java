package bit.lib.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Opens the SQLite file (under the external files folder when asked to) and builds it from the
 * scripts in the assets: databases/schema.sql, then databases/NAME.sql where one ships.
 */
public abstract class BitSQLiteAssetHelper extends SQLiteOpenHelper {
    protected static final String TAG = "BitSQLiteAssetHelper";
    private static final String ASSET_FOLDER = "databases/";

    protected Context mContext;
    protected String mName;

    public BitSQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                boolean external) {
        super(context, external ? new File(context.getExternalFilesDir(null), name).getPath() : name, factory, version);
        mContext = context;
        mName = name;
    }

    public abstract void forceCreate(SQLiteDatabase db);

    public abstract void forceUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Runs after every upgrade.
     */
    protected void afterUpgrade() {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        forceCreate(db);
        execAssetScript(db, ASSET_FOLDER + "schema.sql");
        execAssetScript(db, ASSET_FOLDER + mName + ".sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        forceUpgrade(db, oldVersion, newVersion);
        afterUpgrade();
    }

    private void execAssetScript(SQLiteDatabase db, String asset) {
        String script;
        try (InputStream in = mContext.getAssets().open(asset)) {
            script = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        for (String statement : script.split(";\\s*\n")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }
}
