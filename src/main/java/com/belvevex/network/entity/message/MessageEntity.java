package com.belvevex.network.entity.message;

/**
 * A user notification (message/getMessages); Gson fills it from the keys id, isRead,
 * title and content. isRead 0 means unread.
 */
public class MessageEntity {
    private int id;
    private int isRead;
    private String title;
    private String content;

    public int getId() {
        return id;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
