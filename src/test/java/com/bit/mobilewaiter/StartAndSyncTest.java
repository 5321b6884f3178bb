/*
 * Starts Main and checks that the first sync completed. Its two-bar progress dialog must have run
 * to the end and closed. The Model and stored settings must then hold the rooms, tables,
 * categories, server version, language and modifier links loaded by the sync.
 */
package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.ProgressBar;

import bit.lib.common.DoubleProgressDialog;

import com.bit.mobilewaiter.data.ModifierData;
import com.bit.mobilewaiter.data.TableData;
import com.bit.mobilewaiter.forms.Main;
import com.bit.mobilewaiter.mvc.Model;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartAndSyncTest extends AppTestBase {

    @Test
    public void startSyncsFromTheServerWithTheTwoBarDialog() throws Exception {
        Main main = startMain();
        assertNotNull(main.findViewById(R.id.txtPin));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is closed by now but keeps its last state, so its bars can still be read.
        assertFalse(dialog.isShowing());
        ProgressBar steps = (ProgressBar) dialog.findViewById(bit.lib.R.id.progress);
        assertEquals(10, steps.getMax());
        // Progress equal to its maximum of 10 means the last step was reached.
        assertEquals(10, steps.getProgress());
        assertNotNull(dialog.findViewById(bit.lib.R.id.secondary_progress_number));
        assertEquals(DoubleProgressDialog.class, dialog.getClass());

        Model model = Model.getInstance();
        assertEquals(2, model.getRooms().size());
        ArrayList<TableData> tables = model.getTables(1);
        assertEquals("Table 1", tables.get(0).getName());
        assertEquals("Table 10", tables.get(2).getName());
        assertEquals(3, model.getCategories().size() );
        assertEquals(1009000L, settings().getLong("server_code", 0));
        // No language was saved, so the device's own language is stored.
        assertEquals("en", settings().getString("language", ""));

        // Modifier 1 links to nomenclature 6, while modifier 2 lists 5 and 7 as its items.
        ModifierData doneness = model.getModifier("1");
        assertEquals(2, doneness.getInfoData().size());
        assertEquals(Arrays.asList("6"), doneness.getNomenclatureLinks());
        assertEquals(Arrays.asList("5", "7"), model.getModifier("2").getNomenclatureItems());
    }
}
