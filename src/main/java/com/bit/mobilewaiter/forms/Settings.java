/*
 * Edits the app's stored preferences: server address, port, device id, polling periods, demo and
 * external-database switches, menu mode and language. onCreate fills the fields from
 * SettingsManager, while the two switches live in mDemoTmp and mExternalTmp and are drawn by
 * showSets until Save writes them along with the text fields. Save refuses a wait period that is
 * not positive, and when address, port, device id or menu mode changed it also clears the stored
 * server version data. The menu mode dialog opens only when the stored server version, requested
 * over HTTP when none is stored, reaches a fixed threshold.
 */
package com.bit.mobilewaiter.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bit.lib.common.BitException;
import bit.lib.common.BitLanguageSwitch;
import bit.lib.common.BitUtils;
import bit.lib.common.ILanguage;
import bit.lib.common.Log;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.manager.SettingsManager;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.ServerVersionResponseParser;

import java.util.Arrays;

public class Settings extends DefaultActivity implements ILanguage {

    private EditText txtServerUrl;
    private EditText txtServerPort;
    private EditText txtDeviceId;
    private EditText txtServerPeriod;
    private EditText txtWaitPeriod;
    private Button tbDemo;
    private Button tbExternal;
    private Button tbClearOrders;
    private Button tbMenuMode;

    /**
     * Labels for the menu modes; a mode's stored number is its index here, so the order of the two
     * entries matters.
     */
    String[] menuModeItems;

    /**
     * Unsaved demo and external-database choices; the toggles change only these fields, and Save
     * copies them to storage.
     */
    private boolean mDemoTmp;
    private boolean mExternalTmp;

    private SettingsManager settingsManager;

    private BitLanguageSwitch languageSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        settingsManager = new SettingsManager();
        languageSwitch = new BitLanguageSwitch(context, res);
        languageSwitch.setLanguageInterface(this);
        // Demo starts from the inherited mDemo flag, while external starts from the stored
        // "external_db" setting.
        mDemoTmp = mDemo;
        mExternalTmp = settingsManager.getBoolSetting(context, "external_db", false);

        txtServerUrl = (EditText) findViewById(R.id.txtServerUrl);
        txtServerPort = (EditText) findViewById(R.id.txtServerPort);
        txtDeviceId = (EditText) findViewById(R.id.txtDeviceId);
        txtServerPeriod = (EditText) findViewById(R.id.txtServerPeriod);
        txtWaitPeriod = (EditText) findViewById(R.id.txtWaitPeriod);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(onSaveListener);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(onCancelListener);

        tbDemo =(Button) findViewById(R.id.tbDemo);
        tbDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Entering demo mode needs confirmation in a dialog, and pressing Cancel there
                // changes nothing; leaving demo mode flips at once.
                if (!mDemoTmp) {

                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setTitle(R.string.demo_mode_alert);
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDemoTmp = !mDemoTmp;
                            showSets();
                        }
                    });
                    adb.setNegativeButton("Cancel", null);
                    adb.show();
                } else {
                    mDemoTmp = !mDemoTmp;
                    showSets();
                }
            }
        });

        Button tbLanguage = (Button) findViewById(R.id.tbLanguage);
        tbLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The two arrays pair by position, e.g. "Russian" selects "ru"; "default" matches
                // the fallback in getStoredLanguage.
                String[] languages = { "Default", "English", "Russian" };
                String[] langCode = { "default", "en", "ru" };
                languageSwitch.dialogSelectLanguage(res.getString(R.string.select_language), languages, langCode);
            }
        });

        menuModeItems = new String[] { res.getString(R.string.menu_mode_category), res.getString(R.string.menu_mode_hierarchy)};
        tbMenuMode = (Button)findViewById(R.id.tbMenuMode);
        tbMenuMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A server_code of 0, the default when nothing is stored, triggers a version
                // request; after a connection change Save stores -1, which neither triggers the
                // request nor passes the check below.
                long version = settingsManager.getLongSetting(context, "server_code", 0);
                Log.i(TAG, "version="+version);
                if (version == 0) {
                    String urlString = "http://" + txtServerUrl.getText().toString() + ":" + txtServerPort.getText().toString() + "/" + "wt_db_version?did=" + txtDeviceId.getText().toString();
                    try {
                        ServerVersionResponseParser parser = new ServerVersionResponseParser();
                        parser.loadXML(urlString);
                    } catch (Exception e) {
                        // A failed request is only logged; the version is then read again, and the
                        // dialog stays closed unless the stored value now passes the check.
                        Log.e(TAG, urlString + " not available for get sys_server_version: " + e.getMessage());
                    }
                    version = settingsManager.getLongSetting(context, "server_code", 0);
                }

                // Menu mode can only be chosen when the server version is recent enough
                if (version >= 1008515) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(res.getString(R.string.select_menu_mode));
                    builder.setItems(menuModeItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Choosing only relabels the button; Save reads the mode back from
                            // this label.
                            tbMenuMode.setText(menuModeItems[item]);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        tbExternal =(Button) findViewById(R.id.tbExternal);
        tbExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles without confirmation, unlike demo mode.
                mExternalTmp = !mExternalTmp;
                showSets();
            }
        });

        tbClearOrders =(Button) findViewById(R.id.tbClearOrders);
        tbClearOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mes = "";
                try {
                    // Runs at once, not on Save, and Cancel does not undo it; on a BitException
                    // the toast shows the exception's message instead of the success text.
                    model.deleteAllItems(Model.ORDER);
                    mes = res.getString(R.string.orders_cleared);
                } catch (BitException e) {
                    e.printStackTrace();
                    mes = e.getMessage();
                }
                CustomToast(R.layout.bit_toast_light, context, mes, Toast.LENGTH_SHORT, BigSize).show();
            }
        });

        // Sets the toggle labels and which section is visible from the starting mDemoTmp and
        // mExternalTmp values.
        showSets();

        long menuMode = settingsManager.getLongSetting(context, "menu_mode", SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL);
        // The stored mode is used directly as an index into menuModeItems, so it must be 0 or 1.
        tbMenuMode.setText(menuModeItems[(int)menuMode]);
        String serverUrl = settingsManager.getStringSetting(context, "server_url", "203.0.113.10");
        txtServerUrl.setText(serverUrl);
        String serverPort = settingsManager.getStringSetting(context, "server_port", "9870");
        txtServerPort.setText(serverPort);
        String deviceId = settingsManager.getStringSetting(context, "device_id", "1");
        txtDeviceId.setText(deviceId);
        long serverPeriod = settingsManager.getLongSetting(context, "server_period", SettingsManager.PARAMETER_SERVER_PERIOD_DEFAULT);
        txtServerPeriod.setText(String.valueOf(serverPeriod));
        long waitPeriod = settingsManager.getLongSetting(context, "wait_period", SettingsManager.PARAMETER_WAIT_PERIOD_DEFAULT);
        txtWaitPeriod.setText(String.valueOf(waitPeriod));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in both onStart and onResume, so the model's change listener is set again
        // whenever the screen returns.
        model.setIDataChanged(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        model.setIDataChanged(this);
    }

    private View.OnClickListener onSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only the wait period must be positive. An empty or non-numeric entry in either
            // period field reads as 0, so an empty wait period is refused too.
            if (BitUtils.Str2Long(txtWaitPeriod.getText().toString()) <= 0) {
                // Nothing is saved and the screen stays open, so the user can correct the value.
                CustomToast(R.layout.bit_toast_light, context, res.getString(R.string.wait_period_validate_message), Toast.LENGTH_SHORT, BigSize).show();
            } else {
                // The old values are read before being overwritten so the change check below can
                // compare them; the URL and device id fall back to an empty string here, unlike in
                // onCreate.
                long menuMode = settingsManager.getLongSetting(context, "menu_mode", SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL);
                String serverUrl = settingsManager.getStringSetting(context, "server_url", "");
                String serverPort = settingsManager.getStringSetting(context, "server_port", "9870");
                String deviceId = settingsManager.getStringSetting(context, "device_id", "");

                String newServerUrl = txtServerUrl.getText().toString();
                String newServerPort = txtServerPort.getText().toString();
                String newDeviceId = txtDeviceId.getText().toString();

                // Updates the inherited demo flag immediately, alongside the stored "demo"
                // setting.
                mDemo = mDemoTmp;

                // The mode number is the label's position in menuModeItems, e.g. the second label
                // stores 1.
                long newMenuMode = Arrays.asList(menuModeItems).indexOf(tbMenuMode.getText().toString());

                settingsManager.setBoolSetting(context, "demo", mDemoTmp);
                settingsManager.setBoolSetting(context, "external_db", mExternalTmp);
                settingsManager.setLongSetting(context, "menu_mode", newMenuMode);
                settingsManager.setStringSetting(context, "server_url", newServerUrl);
                settingsManager.setStringSetting(context, "server_port", newServerPort);
                settingsManager.setStringSetting(context, "device_id", newDeviceId);
                // The server period is saved without a range check, so 0 can be stored.
                settingsManager.setLongSetting(context, "server_period", BitUtils.Str2Long(txtServerPeriod.getText().toString()));
                settingsManager.setLongSetting(context, "wait_period", BitUtils.Str2Long(txtWaitPeriod.getText().toString()));

                // Connection or menu mode changed: reset cached server data
                if (!serverUrl.equalsIgnoreCase(newServerUrl) || !serverPort.equalsIgnoreCase(newServerPort) || !deviceId.equalsIgnoreCase(newDeviceId) || menuMode != newMenuMode) {
                    // This local holds the application context and shadows the activity's context
                    // field for the four writes below.
                    Context context = MyApplication.getAppContext();
                    settingsManager.setLongSetting(context, "db_ver", -1);
                    settingsManager.setLongSetting(context, "server_code", -1);
                    settingsManager.setStringSetting(context, "server_ver", "");
                    settingsManager.setStringSetting(context, "company_name", "");
                }

                // Leaves the screen only after every setting has been written.
                activityBack();
            }
        }
    };
    private View.OnClickListener onCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns without writing the edited fields or the unsaved toggles.
            activityBack();
        }
    };
    /**
     * Does nothing for any change code.
     */
    public void dataChanged(int code) {

    }

    /**
     * Demo mode hides the laySets section and shows the clear-orders button, and standard mode
     * does the reverse; the external label follows mExternalTmp alone.
     */
    private void showSets() {
        if (mDemoTmp) {
            tbDemo.setText(R.string.demo_mode);
            tbClearOrders.setVisibility(View.VISIBLE);
            findViewById(R.id.laySets).setVisibility(View.GONE);
        } else {
            tbDemo.setText(R.string.standard_mode);
            tbClearOrders.setVisibility(View.GONE);
            findViewById(R.id.laySets).setVisibility(View.VISIBLE);
        }
        if (mExternalTmp) {
            tbExternal.setText(R.string.db_external);
        } else {
            tbExternal.setText(R.string.db_internal);
        }
    }

    public void doRestartApp() {
        // Starts the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP, so if it is already in
        // the task, the activities above it are finished.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public String getStoredLanguage() {
        // Reads the code saved by storeLanguage, falling back to "default" when none is stored.
        return settingsManager.getStringSetting(context, "language", "default");
    }

    @Override
    public void storeLanguage(String lang) {
        settingsManager.setStringSetting(context, "language", lang);
    }
}
