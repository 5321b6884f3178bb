package bit.lib.common;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context where managers, parsers and stores reach it without an Activity.
 */
public class BitApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
