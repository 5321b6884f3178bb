package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.RoomData;
import com.bit.mobilewaiter.manager.ResourcesManager;
import com.bit.mobilewaiter.manager.RoomManager;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.store.VersionStoreManager;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

public class LibraryTest extends AppTestBase {

    @Test
    public void managerAddsUpdatesAndDeletesItemsByVersionInBatchesAndOneByOne() throws Exception {
        Model model = Model.getInstance();
        Hashtable<String, Long> stored = new Hashtable<>();
        stored.put("rooms", 0L);
        Hashtable<String, Long> onServer = new Hashtable<>();
        onServer.put("rooms", 1L);
        // Servers from code 1008938 on take the ids in one POST, older ones one GET an item.
        for (long serverCode : new long[]{1009000, 1008000}) {
            settings().edit().putLong("server_code", serverCode).commit();
            model.addRoom(new RoomData(1, 0, "Stale"));
            model.addRoom(new RoomData(99, 1, "Gone"));
            assertTrue(new RoomManager(context, ResourcesManager.getInstance(), model).loadData("1", stored, onServer));
            ArrayList<RoomData> rooms = model.getRooms();
            assertEquals(2, rooms.size());
            assertEquals("Hall", rooms.get(0).getName());
            assertEquals("Terrace", rooms.get(1).getName());
        }
        assertEquals(Long.valueOf(1), model.getStoredVersions(Model.ROOM).get("1"));
    }

    @Test
    public void aNewerVersionOfAStoredTypeReplacesIt() {
        VersionStoreManager store = new VersionStoreManager(context);
        Hashtable<String, Long> versions = new Hashtable<>();
        versions.put("menus", 1L);
        assertTrue(store.addVersions(versions));
        versions.put("menus", 2L);
        assertTrue(store.addVersions(versions));
        assertEquals(Long.valueOf(2), store.getAllVersions().get("menus"));
    }

    @Test
    public void timeGoneCountsDaysOnceADayHasPassed() {
        assertEquals("1d 2:05", BitUtils.TimeGoneFormat(26 * 3600 + 5 * 60 + 59, context.getResources()));
        assertEquals("0:59", BitUtils.TimeGoneFormat(59 * 60 + 30, context.getResources()));
    }
}
