/*
 * Applies an interface language by setting the default Locale and updating the context's resource
 * configuration. An optional ILanguage callback stores the choice and restarts the app when the
 * language changes. The no-argument SwitchLanguage reapplies the stored language, and
 * dialogSelectLanguage lets the user pick one from a list.
 */
package bit.lib.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class BitLanguageSwitch {
    protected Context context;
    protected Resources res;
    protected ILanguage mLanguageInterface;
    private static String TAG = "BitLanguageSwitch";

    public BitLanguageSwitch(Context context, Resources res) {
        this.context = context;
        this.res = res;
        mLanguageInterface = null;
    }

    /**
     * With no callback, or no stored language, "default" is applied, which means the current
     * configuration's language.
     */
    public void SwitchLanguage() {
        String lang = null;
        
        if (mLanguageInterface != null) {
            lang = mLanguageInterface.getStoredLanguage();
        }
        
        if (lang == null) {
            lang = "default";
        }
            
        Log.i(TAG, "set: " + lang);
        SwitchLanguage(lang);
    }
    
    public void SwitchLanguage(String newLanguage) {
        Log.i(TAG, "switch language to " + newLanguage);
        // Read before the new value is stored, so the restart check below compares against the
        // previous language.
        String storedLanguage = (mLanguageInterface != null) ? mLanguageInterface.getStoredLanguage() : null;
        String lang = newLanguage;
        // "default" becomes the current configuration's language code, which is then stored and
        // applied.
        if (lang.equals("default")) {
            lang = res.getConfiguration().locale.getLanguage();
        }

        if (mLanguageInterface != null) {
            mLanguageInterface.storeLanguage(lang);
        }
        
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, null);
        
        // A restart happens only when a previous language existed and differs ignoring case, so
        // reapplying the stored language does not restart.
        if (storedLanguage != null && !storedLanguage.equalsIgnoreCase(lang)) {
            Log.i(TAG, "restart app from " + storedLanguage + " to locale = " + lang);
            restartApp();
        }
    }

    public void dialogSelectLanguage(String changeLanguage, 
                                     final String[] items, 
                                     final String[] langs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(changeLanguage);
        
        // items and langs are parallel arrays: the index of the tapped item picks the language
        // code.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                SwitchLanguage(langs[item]);
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public void setLanguageInterface(ILanguage LanguageInterface) {
        this.mLanguageInterface = LanguageInterface;
    }
    
    private void restartApp() {
        if (mLanguageInterface != null) {
            mLanguageInterface.doRestartApp();
        }
    }
    
}
