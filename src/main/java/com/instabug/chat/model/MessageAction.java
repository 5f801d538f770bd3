package com.instabug.chat.model;

/** A button under a reply of the team that opens a URL. */
public class MessageAction {

    private final String title;
    private final String url;

    public MessageAction(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
