package com.bit.mobilewaiter.data;

import java.util.Date;

/**
 * A message to the waiter: who sent it, its text and when.
 */
public class UserMessageData {
    private long id;
    private Date datetime;
    private String source;
    private String content;

    public UserMessageData(long id, Date datetime, String source, String content) {
        this.id = id;
        this.datetime = datetime;
        this.source = source;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public Date getDatetime() {
        return datetime;
    }

    public String getSource() {
        return source;
    }

    public String getContent() {
        return content;
    }
}
