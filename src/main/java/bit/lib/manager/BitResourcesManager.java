/*
 * Base holder for a version table and a settings table, with a static instance slot; subclasses
 * supply creation and the server updates.
 */
package bit.lib.manager;

import bit.lib.common.BitServiceException;

import java.util.Hashtable;

public abstract class BitResourcesManager {
    /**
     * This field is static, so one slot is shared by this class and every subclass.
     */
    protected static BitResourcesManager instance = null;
    protected Hashtable<String, Long> versions;
    protected Hashtable<String, String> settings;

    protected String TAG;

    protected BitResourcesManager() {
        TAG = getClass().getSimpleName();
        // Runs from the base constructor, before any subclass field initializers, so createManager
        // must not rely on them.
        createManager();
    }

    public Hashtable<String, Long> getVersions() {
        return  versions;
    }

    public void setVersions(Hashtable<String, Long> versions) {
        this.versions = versions;
    }
    public String getSetting(String parameter) {
        return settings.get(parameter);
    }

    public long getLongSetting(String parameter) {
        long l = 0;
        try {
            // Long.parseLong throws NumberFormatException for null as well, so a missing key and
            // text such as "4.2" both yield 0, while "42" yields 42.
            l = Long.parseLong(getSetting(parameter)) ;
        } catch (NumberFormatException ex) {
            // not a number: keep 0
        }
        return l;
    }

    public void setSettings(Hashtable<String, String> settings) {
        this.settings = settings;
    }

    protected abstract void createManager();
    public abstract void updateVersions(Hashtable<String, Long> versions) throws  BitServiceException, Exception;
    public abstract void updateVersion(String type, long versionCode) throws  BitServiceException, Exception;
    public abstract void updateSettings() throws  BitServiceException, Exception;

}
