/*
 * Lets BitLanguageSwitch read and store the language and restart the app.
 */
package bit.lib.common;

public interface ILanguage {
    public String getStoredLanguage();
    public void storeLanguage(String language);
    public void doRestartApp();
}
