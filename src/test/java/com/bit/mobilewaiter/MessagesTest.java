/*
 * Drives the messages screen opened from the rooms list. The rooms menu item shows how many
 * messages wait, and the list shows each message's source and time. Picking the first message and
 * pressing the dialog's negative button leaves one. A device id the server does not know turns the
 * load into an error toast.
 */
package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.bit.mobilewaiter.forms.lists.ListMessages;
import com.bit.mobilewaiter.forms.lists.ListRooms;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {

    /**
     * Picks the messages item on the rooms screen and returns the activity it started; the list
     * fills later, so callers poll before reading it.
     */
    private ListMessages messages(ListRooms rooms) throws Exception {
        rooms.onOptionsItemSelected(item(rooms, menuOf(rooms), R.string.messages));
        return next(rooms, ListMessages.class);
    }

    @Test
    public void twoMessagesListedOneConfirmedOneLeft() throws Exception {
        ListRooms rooms = login("1234");
        assertEquals("Messages (2)", item(rooms, menuOf(rooms), R.string.messages).getTitle().toString());
        ListMessages messages = messages(rooms);
        ListView list = (ListView) messages.findViewById(R.id.lvMessages);
        // The adapter can still be null until the load ends, hence the null check before counting.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TextView source = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewSource);
        assertEquals("Manager", source.getText().toString());
        assertEquals("2026-12-01 10:00:00",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewDatetime)).getText().toString());

        click(list, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("The steak is ready",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewContent)).getText().toString());
    }

    @Test
    public void anErrorReplyShowsItsMessage() throws Exception {
        ListRooms rooms = login("1234");
        // The error text the test expects carries this id back.
        settings().edit().putString("device_id", "9").commit();
        messages(rooms);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error: Unknown device 9",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }
}
