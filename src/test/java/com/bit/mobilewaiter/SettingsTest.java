/*
 * Checks the settings screen opened from Main's menu. Saving with an empty or zero wait period is
 * refused, while a valid save stores the values and sets the stored db_ver and server_code to -1.
 * Demo mode asks for confirmation and hides the other settings. Menu mode fetches the server's
 * version, and a language change restarts Main.
 */
package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bit.mobilewaiter.forms.Main;
import com.bit.mobilewaiter.forms.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * Starts Main and opens Settings through its menu item, returning the started Settings
     * activity.
     */
    private Settings open() throws Exception {
        Main main = startMain();
        main.onOptionsItemSelected(item(main, menuOf(main), R.string.settings));
        return next(main, Settings.class);
    }

    private static void set(Settings settings, int field, String text) {
        ((EditText) settings.findViewById(field)).setText(text);
    }

    @Test
    public void savesTheSettingsRefusesAZeroWaitAndResetsServerDataOnANewConnection() throws Exception {
        Settings settings = open();
        // The port field starts filled with the port of the running test server.
        assertEquals(String.valueOf(server.getPort()), ((EditText) settings.findViewById(R.id.txtServerPort)).getText().toString());
        set(settings, R.id.txtWaitPeriod, "");
        // An empty wait period is refused like zero: the screen stays open.
        settings.findViewById(R.id.btnSave).performClick();
        assertFalse(settings.isFinishing());
        set(settings, R.id.txtWaitPeriod, "0");
        settings.findViewById(R.id.btnSave).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.wait_period_validate_message),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());

        set(settings, R.id.txtWaitPeriod, "7");
        set(settings, R.id.txtServerPort, "1");
        // Saving with a changed port must set db_ver and server_code to -1, as checked below.
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(7, settings().getLong("wait_period", 0));
        assertEquals("1", settings().getString("server_port", ""));
        assertEquals(-1, settings().getLong("db_ver", 0));
        assertEquals(-1, settings().getLong("server_code", 0));
    }

    @Test
    public void demoNeedsConfirmationAndThenOffersToClearOrders() throws Exception {
        Settings settings = open();
        // The demo toggle first opens a confirmation dialog, accepted here with its positive
        // button.
        settings.findViewById(R.id.tbDemo).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.demo_mode), ((Button) settings.findViewById(R.id.tbDemo)).getText());
        assertEquals(View.GONE, settings.findViewById(R.id.laySets).getVisibility());
        settings.findViewById(R.id.tbClearOrders).performClick();
        assertEquals(settings.getString(R.string.orders_cleared),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings().getBoolean("demo", false));
    }

    @Test
    public void menuModeAsksTheServerForItsVersionAndLanguageRestarts() throws Exception {
        Settings settings = open();
        // server_code is zeroed so that the value read after the click must come from the server.
        settings().edit().putLong("server_code", 0).commit();
        settings.findViewById(R.id.tbMenuMode).performClick();
        assertEquals(1009000L, settings().getLong("server_code", 0));
        // Item 1 of the menu mode dialog is stored as menu_mode 1 once saved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals(1, settings().getLong("menu_mode", 0));

        settings.findViewById(R.id.tbLanguage).performClick();
        // Item 2 of the language dialog is stored as ru and starts Main again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("ru", settings().getString("language", ""));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
    }
}
