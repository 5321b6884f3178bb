/*
 * Gives typed access to settings stored under fixed key names and builds the server base URL from
 * the stored address and port. Writers go through an editor and commit; readers return the
 * caller's default when a key is absent. getServerUrl, getOnline and setOnline use the application
 * context from BitApplication rather than one passed in.
 */
package bit.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;

import bit.lib.common.BitApplication;

/**
 * Reads and writes values in one SharedPreferences file named by getSettingsFilename. MODE_PRIVATE
 * keeps the file private to the app. Each call fetches the preferences again, so no state is held here.
 */
public class BitSettingsManager {

    public static final String PARAMETER_SERVER_URL = "server_url";
    public static final String PARAMETER_SERVER_PORT = "server_port";
    public static final String PARAMETER_LANGUAGE_SUBURL = "lang_url";
    public static final String PARAMETER_DEVICE_ID = "device_id";
    public static final String PARAMETER_COMPANY_NAME = "company_name";
    public static final String PARAMETER_CURRENCY = "currency";
    public static final String PARAMETER_SERVER_VER = "server_ver";
    public static final String PARAMETER_LOCAL_LANGUAGE = "local_language";
    public static final String PARAMETER_ONLINE = "online";
    public static final String PARAMETER_SERVER_PERIOD = "server_period";
    public static final String PARAMETER_SERVER_CODE = "server_code";
    public static final String PARAMETER_DB_VER = "db_ver";

    public static final String PARAMETER_SERVER_URL_DEFAULT = "203.0.113.10";

    public static final String PARAMETER_SERVER_PORT_DEFAULT = "9870";
    public static final String PARAMETER_DEVICE_ID_DEFAULT = "1";

public static final long PARAMETER_SERVER_PERIOD_DEFAULT = 20;

    /**
     * A subclass can override this to use another preferences file, since every method looks the
     * name up on each call.
     */
    protected String getSettingsFilename() {
            return "settings";
    }

    public void removeSetting(Context context, String name) {
        SharedPreferences settings = context.getSharedPreferences(getSettingsFilename() , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        // commit writes synchronously, and its success flag is ignored here and in the other
        // setters.
        editor.commit();

    }

    public void setStringSetting(Context context, String name, String value) {
        SharedPreferences settings = context.getSharedPreferences(getSettingsFilename() , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name,value);
        editor.commit();
    }
    public String getStringSetting(Context context, String name, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(getSettingsFilename() , Context.MODE_PRIVATE);
        // Returns defValue when the key is absent.
        return settings.getString(name, defValue);
    }

    public void setLongSetting(Context context, String name, long value) {
        SharedPreferences settings = context.getSharedPreferences(getSettingsFilename() , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(name,value);
        editor.commit();
    }
    public long getLongSetting(Context context, String name, long defValue) {
        SharedPreferences settings = context.getSharedPreferences(getSettingsFilename() , Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException when the key was stored with another type.
        return settings.getLong(name, defValue);
    }

    public void setBoolSetting(Context context, String name, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(getSettingsFilename() , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name,value);
        editor.commit();
    }
    public boolean getBoolSetting(Context context, String name, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(getSettingsFilename() , Context.MODE_PRIVATE);
        return settings.getBoolean(name, defValue);
    }



    public StringBuilder getServerUrl() {
        String serverUrl = getStringSetting(BitApplication.getAppContext(), PARAMETER_SERVER_URL, "");
        String serverPort = getStringSetting(BitApplication.getAppContext(), PARAMETER_SERVER_PORT, "");
        StringBuilder url = new StringBuilder("http://");
        url.append(serverUrl);
        if (serverPort.length() > 0) {
            url.append(":");
            url.append(serverPort);
        }
        return url;
    }

    public boolean getOnline() {
        // A missing setting counts as offline.
        return getBoolSetting(BitApplication.getAppContext(),
                PARAMETER_ONLINE, false);
    }

    public void setOnline(boolean value) {
        setBoolSetting(BitApplication.getAppContext(),
                PARAMETER_ONLINE,value);
    }

}
