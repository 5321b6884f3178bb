package com.bit.mobilewaiter.data;

import java.util.Date;

/**
 * A folder of the r-menu hierarchy, under the folder id_parent (0 at the top).
 */
public class RMenuData extends MenuData {
    private long id_parent;

    public RMenuData(long id, long ver, String name, long id_parent) {
        super(id, ver, name, null);
        this.id_parent = id_parent;
    }

    public RMenuData(long id, long ver, String name, long id_parent, boolean mon, boolean tue, boolean wed,
                     boolean thu, boolean fri, boolean sat, boolean sun, Date start_time, Date finish_time,
                     boolean use_period, Date start_date, Date finish_date) {
        super(id, ver, name, null, mon, tue, wed, thu, fri, sat, sun, start_time, finish_time, use_period,
                start_date, finish_date);
        this.id_parent = id_parent;
    }

    public long getId_Parent() {
        return id_parent;
    }
}
