/*
 * Holds a string-to-string settings table that callers read or replace whole through the getter
 * and setter.
 */
package bit.lib.data;

import java.util.Hashtable;

public class BitConfigurationData {
    protected Hashtable<String, String> settings;

    public Hashtable<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Hashtable<String, String> settings) {
        this.settings = settings;
    }
}
