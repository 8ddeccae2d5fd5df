/*
 * Represents one node of a file tree: its type, expanded and selected state, a topLevel value,
 * display text, uuid and id. All fields are public and mutable, and the only constructor requires
 * every value at once.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

/**
 * 文件实体类
 */

public class FileEntity implements Serializable{

    public int type;
    public boolean expanded;
    public int topLevel;
    public boolean selected;
    public String text;
    public String uuid;
    public int id;

    /**
     * Assigns each argument to its matching field with no checks, so a null text or uuid is kept.
     */
    public FileEntity(int type, boolean expanded, int topLevel, boolean selected, String text, String uuid, int id) {
        this.type = type;
        this.expanded = expanded;
        this.topLevel = topLevel;
        this.selected = selected;
        this.text = text;
        this.uuid = uuid;
        this.id = id;
    }

    @Override
    public String toString() {
        return "FileEntity{" +
                "type=" + type +
                ", expanded=" + expanded +
                ", topLevel=" + topLevel +
                ", selected=" + selected +
                ", text='" + text + '\'' +
                ", uuid='" + uuid + '\'' +
                ", id=" + id +
                '}';
    }
}
