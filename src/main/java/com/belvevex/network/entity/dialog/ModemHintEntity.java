package com.belvevex.network.entity.dialog;

/**
 * One modem hint page: title, text, an optional picture (0 = none) and whether the
 * "learn more" button shows.
 */
public class ModemHintEntity {
    private String title;
    private String content;
    private int picture; //drawable resource id
    private boolean showBtn;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public boolean isShowBtn() {
        return showBtn;
    }

    public void setShowBtn(boolean showBtn) {
        this.showBtn = showBtn;
    }
}
