package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

import java.util.Date;

/**
 * A menu of a category with the week days, the time of day and the dates it is on sale.
 */
public class MenuData extends BitNameData {
    private String category;
    private boolean mon, tue, wed, thu, fri, sat, sun;
    private Date start_time;
    private Date finish_time;
    private boolean use_period;
    private Date start_date;
    private Date finish_date;

    public MenuData(long id, long ver, String name, String category) {
        super(id, ver, name);
        this.category = category;
    }

    public MenuData(long id, long ver, String name, String category, boolean mon, boolean tue, boolean wed,
                    boolean thu, boolean fri, boolean sat, boolean sun, Date start_time, Date finish_time,
                    boolean use_period, Date start_date, Date finish_date) {
        this(id, ver, name, category);
        this.mon = mon;
        this.tue = tue;
        this.wed = wed;
        this.thu = thu;
        this.fri = fri;
        this.sat = sat;
        this.sun = sun;
        this.start_time = start_time;
        this.finish_time = finish_time;
        this.use_period = use_period;
        this.start_date = start_date;
        this.finish_date = finish_date;
    }

    public String getCategory() {
        return category;
    }

    public boolean isMon() {
        return mon;
    }

    public boolean isTue() {
        return tue;
    }

    public boolean isWed() {
        return wed;
    }

    public boolean isThu() {
        return thu;
    }

    public boolean isFri() {
        return fri;
    }

    public boolean isSat() {
        return sat;
    }

    public boolean isSun() {
        return sun;
    }

    public Date getStart_time() {
        return start_time;
    }

    public Date getFinish_time() {
        return finish_time;
    }

    public boolean isUse_period() {
        return use_period;
    }

    public Date getStart_date() {
        return start_date;
    }

    public Date getFinish_date() {
        return finish_date;
    }
}
